/*
 * Builds a scrollable screen, entirely in code, that guides a phone connection over Bluetooth and
 * Wi-Fi or over USB, and shows a settings panel. The host sets click listeners on the public
 * buttons, cards and check boxes, then calls render with the current session and Bluetooth name
 * whenever state changes, and render rewrites the texts, colours and visibilities. Two modes share
 * one column. resetSettings shows the connection overview, and showConnectedSettings hides it so
 * only the settings panel is left. The private connectedSettings flag links the mode methods, the
 * settings toggle's click handling and render.
 */
package com.evvelin.xcertplay.legacy

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.evvelin.xcertplay.legacy.R

/**
 * Every view is created once, as a field or in init. render only changes properties and never adds
 * or removes views, so calling it repeatedly is idempotent for the same inputs.
 */
internal class LegacyConnectionScreen(context: Context) : ScrollView(context) {
    /**
     * The ScrollView's only child. With isFillViewport it stretches to at least the screen height,
     * and every section is appended to it in order.
     */
    private val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val mode = label("无线 CarPlay", 14f, MUTED)
    private val badge = label("●  自动连接", 14f, ACCENT)
    private val title = label("等待你的 iPhone", 38f, WHITE, true)
    private val description = label("打开手机蓝牙与 Wi-Fi，配对车机蓝牙。\n确认使用 CarPlay 后，Wi-Fi 会自动连接。", 19f, MUTED)
    private val illustration = ConnectionIllustration(context)
    private val bluetoothName = label("车机蓝牙", 23f, WHITE, true)
    private val wifiName = label("正在准备车机 Wi-Fi…", 23f, WHITE, true)
    private val bluetoothHint = label("在 iPhone 蓝牙列表中选择此设备", 15f, MUTED)
    private val wifiHint = label("配对后自动连接，点此查看热点信息", 15f, MUTED)
    /**
     * These are public so the host can attach click handlers. render keeps rewriting the name and
     * hint TextViews passed in here, not the cards themselves.
     */
    val bluetoothCard = card("01  连接蓝牙", bluetoothName, bluetoothHint, "bluetooth")
    val wifiCard = card("02  自动连接 Wi-Fi", wifiName, wifiHint, "wifi")
    private val wirelessCards = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    private val usbCard = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = shape(PANEL, STROKE)
        setPadding(dp(24), 0, dp(24), 0)
        addView(ConnectionGlyph(context, "usb"), LinearLayout.LayoutParams(dp(52), dp(52)))
        val copy = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), 0, 0, 0)
            addView(label("用数据线连接 iPhone", 24f, WHITE, true))
            addView(label("解锁手机，首次连接时确认“信任”与“使用 CarPlay”。", 17f, MUTED))
        }
        addView(copy, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    private val footerHint = label("首次配对一次，下次上车自动连接", 16f, MUTED)
    val connect = button("开始连接", true).apply { id = R.id.connect_carplay }
    val settingsToggle = button("连接设置")
    /**
     * Starts GONE. The settings toggle's listener, resetSettings and showConnectedSettings change
     * its visibility.
     */
    val advanced = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        visibility = GONE
        background = shape(PANEL, STROKE)
        setPadding(dp(22), dp(18), dp(22), dp(18))
    }
    /**
     * render reads wired and automatic on every call, so toggling either box changes the screen
     * only after the host calls render again.
     */
    val wired = check("使用 USB 有线连接", R.id.wired_connection)
    val automatic = check("自动连接（无线模式重新打开应用会恢复）", R.id.auto_connect)
    val microphone = check("启用车机麦克风（Siri / 通话）", R.id.microphone_enabled)
    val phoneButton = button("选择已配对的 iPhone")
    val wirelessSettings = button("车机无线设置")
    val credentials = button("Wi-Fi 名称与密码")
    val returnToCarPlay = button("返回 CarPlay")
    val siri = button("唤醒 Siri")
    val diagnostics = button("连接诊断")
    val wheelLearning = button("方向盘按键学习")
    val frameRate = button("画面帧率")
    val resolution = button("画面分辨率")
    val audioVolumes = button("媒体与导航音量")
    // Shown by render only while wireless discovery reports its port taken by ES File Explorer.
    val discoveryConflictAction = button("ES 文件浏览器占用了连接端口，点此强行停止").apply { visibility = GONE }
    val checkUpdate = button("检查更新")
    val versionHistory = button("版本记录")
    val about = button("关于 EasyPlay")
    val updateStatus = label("", 15f, MUTED)
    val status = label("正在准备连接…", 15f, MUTED)
    /**
     * Called by the settings toggle only while connected settings are shown. If it is null, that
     * tap does nothing.
     */
    var onReturnToCarPlay: (() -> Unit)? = null
    /**
     * Filled once in init with the hero row, both card rows, the footer row and the notice. The
     * two mode methods switch all of them at once.
     */
    private val connectionOverview = ArrayList<View>()
    /**
     * Set by showConnectedSettings and cleared by resetSettings. While it is true, the toggle
     * returns instead of expanding, and render keeps both card rows hidden.
     */
    private var connectedSettings = false

    init {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        setBackgroundColor(BACKGROUND)
        column.setPadding(dp(36), dp(20), dp(36), dp(24))
        addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        column.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ConnectionGlyph(context, "brand"), LinearLayout.LayoutParams(dp(38), dp(38)))
            // The title takes weight 1, which pushes the mode label and the 116dp settings toggle
            // to the right edge of the 48dp header.
            addView(label(context.getString(R.string.app_name), 25f, WHITE, true).apply { setPadding(dp(12), 0, 0, 0) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(mode, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(24) })
            addView(settingsToggle, LinearLayout.LayoutParams(dp(116), dp(48)))
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))

        column.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(this@LegacyConnectionScreen.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                addView(badge)
                addView(title, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(12); bottomMargin = dp(10)
                })
                description.setLineSpacing(dp(5).toFloat(), 1f)
                addView(description)
                addView(label(context.getString(R.string.carplay_settings_gesture_hint), 16f, ACCENT), LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(12) })
            }, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.35f))
            addView(illustration, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(246)).apply {
            topMargin = dp(12); bottomMargin = dp(12)
        })

        // Kept to a single ellipsized line so a long device or network name cannot grow past the
        // fixed 130dp card height.
        listOf(bluetoothName, wifiName).forEach {
            it.isSingleLine = true
            it.ellipsize = TextUtils.TruncateAt.END
        }
        wirelessCards.addView(bluetoothCard, LinearLayout.LayoutParams(0, dp(130), 1f).apply { rightMargin = dp(8) })
        wirelessCards.addView(wifiCard, LinearLayout.LayoutParams(0, dp(130), 1f).apply { leftMargin = dp(8) })
        column.addView(wirelessCards, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        column.addView(usbCard, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(130)))
        // This sits at column index 4, between the USB card and the footer, and it is not part of
        // connectionOverview. Its visibility depends only on render.
        column.addView(discoveryConflictAction, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(12) })

        column.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(footerHint, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(connect, LinearLayout.LayoutParams(dp(190), dp(50)))
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(50)).apply { topMargin = dp(22) })
        // This notice is the last column child added before connectionOverview is built. At that
        // point childCount is 7, so childCount - 1 picks this notice and childCount - 2 picks the
        // footer row. Inserting another column child above, or moving that list lower, would hide
        // the wrong views.
        column.addView(label(context.getString(R.string.learning_use_notice), 15f, MUTED).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(20)
        })
        // Hero, wireless cards, USB card, footer and notice are hidden while showing connected settings
        connectionOverview += listOf(
            column.getChildAt(1), wirelessCards, usbCard, column.getChildAt(column.childCount - 2), column.getChildAt(column.childCount - 1)
        )

        advanced.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label("连接偏好", 21f, WHITE, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Done reuses the toggle's performClick, so it collapses the panel in overview mode
            // and calls onReturnToCarPlay in connected-settings mode.
            addView(button("完成").apply {
                setOnClickListener { settingsToggle.performClick() }
            }, LinearLayout.LayoutParams(dp(96), dp(48)))
        })
        advanced.addView(wired)
        advanced.addView(automatic)
        advanced.addView(microphone)
        // Each call appends one equal-width row of 48dp controls to the settings panel.
        row(context, phoneButton, wirelessSettings, credentials)
        row(context, returnToCarPlay, siri, diagnostics)
        row(context, wheelLearning)
        row(context, frameRate, resolution, audioVolumes)
        advanced.addView(status, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(16)
        })
        advanced.addView(label("版本与关于", 21f, WHITE, true), LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(24) })
        advanced.addView(label("当前版本  ${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）", 16f, MUTED), LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(12) })
        row(context, checkUpdate, versionHistory, about)
        advanced.addView(updateStatus, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
        advanced.addView(View(context).apply { setBackgroundColor(STROKE) }, LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, dp(1)
        ).apply { topMargin = dp(20) })
        advanced.addView(label(context.getString(R.string.project_attribution), 15f, MUTED).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(16)
        })
        // The panel is added only after connectionOverview was captured, so it sits at index 7 and
        // is never hidden by the mode switch.
        column.addView(advanced, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(22)
        })
        settingsToggle.setOnClickListener {
            // In connected-settings mode the toggle is a way back, so it must not collapse the
            // panel, which is the only content visible.
            if (connectedSettings) {
                onReturnToCarPlay?.invoke()
                return@setOnClickListener
            }
            // The new state is the reverse of the current visibility. The button text follows it,
            // so the panel and its label stay in step.
            val expanded = advanced.visibility != VISIBLE
            advanced.visibility = if (expanded) VISIBLE else GONE
            settingsToggle.text = if (expanded) "收起设置" else "连接设置"
            if (expanded) {
                // Scroll to the panel once it has been laid out
                advanced.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself first, so it scrolls only once, on the first
                        // layout after expanding.
                        advanced.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // This re-checks visibility because the panel may have been collapsed
                        // again before layout ran. advanced.top is valid only after layout, and
                        // the scroll leaves a 12dp margin above the panel.
                        if (advanced.visibility == VISIBLE) smoothScrollTo(0, advanced.top - dp(12))
                    }
                })
            } else {
                // Collapsing scrolls back to the top, since the panel's height has vanished
                // beneath the current position.
                smoothScrollTo(0, 0)
            }
        }
    }

    /**
     * The first control has no left margin and each later one gets 12dp. With weight 1 each, three
     * controls split the width equally after the 24dp of gaps.
     */
    private fun row(context: Context, vararg controls: View) {
        val line = LinearLayout(context).apply {
            controls.forEachIndexed { index, control ->
                addView(control, LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                    if (index > 0) leftMargin = dp(12)
                })
            }
        }
        advanced.addView(line, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
    }

    /**
     * This makes every overview view visible, including both the wireless and USB rows. The next
     * render hides whichever one does not match the wired check box.
     */
    fun resetSettings() {
        connectedSettings = false
        connectionOverview.forEach { it.visibility = VISIBLE }
        advanced.visibility = GONE
        settingsToggle.text = "连接设置"
        // 116dp restores the width the header row gave the toggle in init.
        settingsToggle.layoutParams = settingsToggle.layoutParams.apply { width = dp(116) }
        scrollTo(0, 0)
    }

    /**
     * The toggle copies returnToCarPlay's label and widens to 156dp to fit that text, because
     * clicks now invoke onReturnToCarPlay.
     */
    fun showConnectedSettings() {
        connectedSettings = true
        connectionOverview.forEach { it.visibility = GONE }
        advanced.visibility = VISIBLE
        settingsToggle.text = returnToCarPlay.text
        settingsToggle.layoutParams = settingsToggle.layoutParams.apply { width = dp(156) }
        scrollTo(0, 0)
    }

    /**
     * A null session means no service is bound yet. Every session check uses ?. or == true, so a
     * null session falls through to the waiting texts. In each when block the first matching
     * branch wins, and connected is checked before closing, closing before error, and error before
     * paused.
     */
    fun render(session: LegacySessionService?, bluetooth: String?) {
        val usb = wired.isChecked
        // Connected means the session has produced a video frame, not merely that it is active.
        val connected = session?.hasVideoFrame == true
        val message = session?.status.orEmpty()
        // Bluetooth socket errors while waiting with a hotspot only mean the phone has not connected yet
        val awaitingPhone = !usb && session?.waitingAutomatically == true && session.hotspot != null &&
                (message.contains("read failed") || message.contains("socket might closed") ||
                    message.contains("RFCOMM connect timed out"))
        // A status counts as an error if it contains any of these substrings. A matching message
        // is ignored while awaitingPhone is true.
        val error = !awaitingPhone && listOf("失败", "未完成", "缺少", "请允许应用", "不允许")
            .any(message::contains)
        // Paused means automatic connecting is switched off and the session is not waiting on its
        // own. A null session with the box unchecked also counts as paused.
        val paused = !automatic.isChecked && session?.waitingAutomatically != true
        // The checks are short-circuited, so session.busy is read only when the session and its
        // hotspot exist.
        val manualWireless = !usb && session?.hotspot != null && session.busy.not()
        status.text = message.ifEmpty { "等待连接服务就绪" }
        mode.text = if (usb) "USB CarPlay" else "无线 CarPlay"
        badge.text = when {
            connected -> "●  已连接"
            session?.closing == true -> "●  正在断开"
            error -> "●  需要留意"
            paused -> "●  自动连接已暂停"
            // Example: wireless, waiting automatically, hotspot set and the message "read failed".
            // Then awaitingPhone is true, error and paused are false, and this branch fails on
            // !awaitingPhone, so the badge falls to the waiting text.
            !manualWireless && !awaitingPhone && (!usb || session?.busy == true) -> "●  自动连接中"
            else -> "●  等待连接"
        }
        // Amber marks the error and paused badges. Every other badge uses the accent colour.
        badge.setTextColor(if (error || paused) AMBER else ACCENT)
        title.text = when {
            connected -> "CarPlay 已就绪"
            session?.closing == true -> "正在断开连接"
            error -> "连接还差一步"
            paused -> "准备好，再出发"
            awaitingPhone -> "等待你的 iPhone"
            usb -> if (session?.busy == true) "正在连接 iPhone" else "插上数据线，即可连接"
            session?.active == true -> "正在进入 CarPlay"
            session?.busy == true && session.hotspot != null -> "正在连接你的 iPhone"
            else -> "等待你的 iPhone"
        }
        description.text = when {
            connected -> "音乐、地图与熟悉的 iPhone 应用，\n已经准备好陪你出发。"
            session?.closing == true -> "连接正在结束，请稍候。"
            error -> "请检查手机与车机的连接状态。\n详细原因可在“连接设置”中查看。"
            paused -> "点击“开始连接”，\n我们会自动准备好连接所需的设置。"
            usb -> "连接并解锁 iPhone。\n首次使用时，在手机上确认信任与 CarPlay。"
            session?.active == true -> "手机已连接，正在准备画面。"
            else -> "打开手机蓝牙与 Wi-Fi，配对下方车机蓝牙。\n确认使用 CarPlay 后，Wi-Fi 会自动连接。"
        }
        // A blank name counts as missing, so the card offers to open the Bluetooth settings
        // instead of showing empty text.
        bluetoothName.text = bluetooth?.takeIf(String::isNotBlank) ?: "查看车机蓝牙名称"
        bluetoothHint.text = if (bluetooth.isNullOrBlank()) {
            "点此打开车机蓝牙设置"
        } else {
            "在 iPhone 蓝牙列表中选择 · 点此打开设置"
        }
        // On API 21–29 the hotspot details may have to be entered by hand
        val manualHotspot = Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.Q && !usb && !connected &&
            session?.active != true && session?.closing != true
        // A known SSID always wins. Otherwise a generic label appears when manual entry or a pause
        // applies, and a "preparing" label appears in the remaining cases.
        wifiName.text = session?.hotspot?.ssid ?: if (manualHotspot || paused) "车机 Wi-Fi" else "热点自动准备中"
        wifiHint.text = when {
            manualHotspot -> "系统无法读取时，点此填写现有热点信息"
            session?.hotspot != null -> "配对后自动连接 · 点此查看名称与密码"
            paused -> "开始连接后，自动准备车机热点"
            else -> "无需手动填写网络信息"
        }
        // Exactly one card row shows in overview mode, chosen by the wired box. In
        // connected-settings mode both rows stay hidden.
        wirelessCards.visibility = if (!usb && !connectedSettings) VISIBLE else GONE
        usbCard.visibility = if (usb && !connectedSettings) VISIBLE else GONE
        footerHint.text = if (usb) "有线连接无需热点或蓝牙配对" else "首次配对一次，下次上车自动连接"
        // The USB and wireless cases differ only while waiting automatically. For USB the button
        // pauses waiting, and for wireless it points to the Bluetooth settings.
        connect.text = when {
            session?.closing == true -> "正在断开…"
            connected -> "返回 CarPlay  →"
            session?.waitingAutomatically == true && usb -> "暂停自动连接"
            session?.waitingAutomatically == true -> "打开蓝牙设置  →"
            else -> "开始连接  →"
        }
        // Connect is disabled only while closing, and alpha 0.5 makes the disabled state visible
        // on the custom background.
        connect.isEnabled = session?.closing != true
        connect.alpha = if (connect.isEnabled) 1f else 0.5f
        returnToCarPlay.isEnabled = connected
        // Credentials can be opened when a hotspot is known or when the details may need to be
        // entered by hand.
        credentials.isEnabled = session?.hotspot != null || manualHotspot
        // The flag is checked before session.active, so active is read only on a non-null session.
        discoveryConflictAction.visibility =
            if (!usb && session?.discoveryPortConflict == true && !session.active && !connected) VISIBLE else GONE
        // Both flags are set before invalidate, so the next draw sees them together.
        illustration.isUsb = usb
        illustration.isConnected = connected
        illustration.invalidate()
    }

    /**
     * The result is truncated toward zero. For example, with density 1.5, dp(116) gives 174 and
     * dp(1) gives 1.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * A clickable and focusable card whose stateful background reacts to touch and focus. The host
     * supplies the click action through the public card fields.
     */
    private fun card(caption: String, name: TextView, hint: TextView, icon: String) =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The pressed colour is a lighter panel tone, and states adds an accent border for
            // both pressed and focused.
            background = states(PANEL, 0xFF222D30.toInt())
            setPadding(dp(22), dp(16), dp(22), dp(16))
            isClickable = true
            isFocusable = true
            addView(ConnectionGlyph(context, icon), LinearLayout.LayoutParams(dp(46), dp(46)).apply {
                rightMargin = dp(18)
            })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(caption, 14f, ACCENT))
                addView(name, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(6)
                    bottomMargin = dp(6)
                })
                addView(hint)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }

    /**
     * Font padding is turned off so the text sizes and margins set here determine the spacing.
     */
    private fun label(value: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            includeFontPadding = false
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        }

    private fun check(value: String, viewId: Int) = CheckBox(context).apply {
        id = viewId
        text = value
        textSize = 17f
        setTextColor(WHITE)
        minHeight = dp(48)
    }

    /**
     * The primary button uses the background colour for its text on an accent fill with no border.
     * The others use white text on the panel colour with a stroke.
     */
    private fun button(value: String, primary: Boolean = false) = Button(context).apply {
        text = value; textSize = 16f; isAllCaps = false; gravity = Gravity.CENTER
        setPadding(dp(14), 0, dp(14), 0); minHeight = dp(48)
        setTextColor(if (primary) BACKGROUND else WHITE)
        background = if (primary) states(ACCENT, 0xFFA2D658.toInt(), false) else states(PANEL, 0xFF29333B.toInt())
    }

    /**
     * StateListDrawable uses the first state set that matches, and the empty set matches
     * everything, so the default shape must stay last. Otherwise pressed and focused would never
     * appear.
     */
    private fun states(normal: Int, pressed: Int, border: Boolean = true) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), shape(pressed, if (border) ACCENT else pressed))
        addState(intArrayOf(android.R.attr.state_focused), shape(pressed, ACCENT))
        addState(intArrayOf(), shape(normal, if (border) STROKE else normal))
    }

    /**
     * Every background from this helper has 16dp corners and a 1dp stroke. Passing the fill colour
     * as the border hides that stroke.
     */
    private fun shape(fill: Int, border: Int) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(16).toFloat(); setStroke(dp(1), border)
    }

    /**
     * The colours are ARGB literals converted with toInt, so the fully opaque values become
     * negative Ints as Android colour ints expect.
     */
    companion object {
        private const val BACKGROUND = 0xFF0D1218.toInt()
        private const val PANEL = 0xFF171E26.toInt()
        private const val STROKE = 0xFF2C353E.toInt()
        private const val WHITE = 0xFFF1F5F7.toInt()
        private const val MUTED = 0xFFA3AFB9.toInt()
        private const val ACCENT = 0xFFC3F278.toInt()
        private const val AMBER = 0xFFEDC483.toInt()
    }
}
