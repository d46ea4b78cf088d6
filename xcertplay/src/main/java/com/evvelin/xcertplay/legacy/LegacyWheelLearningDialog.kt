/*
 * Shows a scrollable dialog in which the user picks a wheel action and then presses a physical
 * key, storing that input as the action's binding in LegacyWheelMappings. Keys reach it in two
 * ways: through the dialog's own key listener, which feeds a LegacyWheelKeyTracker, and through
 * the callback passed to beginLearning, whose returned Closeable is kept until release. Both paths
 * end in onInput, which asks for confirmation when the key already belongs to another action and
 * otherwise saves. The selected, waitGeneration and confirmation fields together decide whether a
 * wait, prompt or timeout is still current, and release runs once on dismissal.
 */
package com.evvelin.xcertplay.legacy

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.Closeable

/**
 * beginLearning is given the input and status callbacks and returns a Closeable that is closed
 * when the dialog is released.
 */
class LegacyWheelLearningDialog(
    private val context: Context,
    private val mappings: LegacyWheelMappings = LegacyWheelMappings(context),
    private val beginLearning: ((LegacyWheelInput) -> Unit, (String) -> Unit) -> Closeable,
    private val onDismiss: () -> Unit = {},
) {
    // Used for the delayed timeout and for callbacks arriving off the main thread; release removes
    // every pending message on it.
    private val main = Handler(Looper.getMainLooper())
    private val tracker = LegacyWheelKeyTracker()
    private val actionButtons = LinkedHashMap<LegacyWheelAction, Button>()
    private val clearButtons = LinkedHashMap<LegacyWheelAction, Button>()
    private val feedback = label("尚未收到按键。请选择要学习的动作。")
    private val channelStatus = label("正在准备车机按键监听…")
    private val scroll: ScrollView
    private val dialog: AlertDialog
    private val capturedKeys = HashSet<Int>()
    private var selected: LegacyWheelAction? = null
    private var subscription: Closeable? = null
    private var confirmation: AlertDialog? = null
    private var closed = false
    // Bumped by each select and cancelWaiting, so a timeout only shows if nothing changed since it
    // was posted: select sets it to 1, a cancel makes it 2, and the timeout holding 1 stays
    // silent.
    private var waitGeneration = 0

    init {
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
            addView(label("选择动作，再短按或长按方向盘实体键。学习期间不会向 iPhone 发送命令；返回键取消当前等待。"))
            addView(label("如果车机没有传来按键，或车机 SDK 拒绝授权，就无法完成该通道的学习。"))
            addView(channelStatus)
            addView(feedback)
            // One row per action: an assign button taking the spare width (weight 1) beside a
            // fixed 80dp clear button.
            LegacyWheelAction.entries.forEach { action ->
                LinearLayout(context).apply {
                    val assign = Button(context).apply {
                        textSize = 16f
                        isAllCaps = false
                        minHeight = dp(56)
                        setOnClickListener { select(action) }
                    }
                    val clear = Button(context).apply {
                        text = "清除"
                        isAllCaps = false
                        minHeight = dp(48)
                        contentDescription = "清除${action.label}的学习设置"
                        setOnClickListener {
                            // Ends any pending wait first, so no selected action can pick up a key
                            // while the binding is cleared.
                            cancelWaiting()
                            updateMapping("清除") {
                                mappings.clear(action)
                                feedback.text = "已清除${action.label}的学习设置。"
                                refreshBindings()
                            }
                        }
                    }
                    actionButtons[action] = assign
                    clearButtons[action] = clear
                    addView(assign, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(clear, LinearLayout.LayoutParams(dp(80), ViewGroup.LayoutParams.WRAP_CONTENT))
                }.also { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
            }
        }
        scroll = ScrollView(context).apply { addView(body) }
        // Both buttons get null listeners, so the positive one just dismisses; the neutral one is
        // replaced in show so that it leaves the dialog open.
        dialog = AlertDialog.Builder(context)
            .setTitle("方向盘按键学习")
            .setView(scroll)
            .setPositiveButton("完成", null)
            .setNeutralButton("恢复默认", null)
            .create()
        // Keys whose down event was taken for learning stay captured until their up event arrives.
        dialog.setOnKeyListener { _, keyCode, event ->
            when {
                // Down and up are both consumed so Back does not close the dialog while waiting;
                // with nothing selected, Back falls through and dismisses as usual.
                keyCode == KeyEvent.KEYCODE_BACK && selected != null -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        cancelWaiting()
                        feedback.text = "已取消等待，未更改映射。"
                    }
                    true
                }
                keyCode in capturedKeys -> {
                    // After a cancel, selected is null, so the rest of a captured key's events are
                    // swallowed without reaching the tracker until its up event frees the key.
                    if (selected != null) tracker.onKeyEvent("ANDROID", event, true)
                        ?.let(::onInput)
                    if (event.action == KeyEvent.ACTION_UP) {
                        capturedKeys.remove(keyCode)
                    }
                    true
                }
                else -> {
                    val assignable = LegacyWheelInput("ANDROID", keyCode)
                    // Returning false leaves unassignable keys, and any key pressed with nothing
                    // selected, to the dialog's default handling.
                    if (selected == null || !LegacyWheelMappings.isAssignable(assignable)) {
                        false
                    } else {
                        // Only a down event starts a capture; an up event alone is still passed to
                        // the tracker.
                        if (event.action == KeyEvent.ACTION_DOWN) capturedKeys += keyCode
                        tracker.onKeyEvent("ANDROID", event, true)?.let(::onInput)
                        true
                    }
                }
            }
        }
        dialog.setOnDismissListener { release() }
        refreshBindings()
    }

    // Becomes false as soon as release has run, whatever the window reports.
    val isShowing: Boolean get() = dialog.isShowing && !closed

    fun show() {
        // A released instance cannot be shown again.
        if (closed || dialog.isShowing) return
        dialog.show()
        // The button exists only after show; this listener keeps the dialog open so confirmReset
        // can prompt.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { confirmReset() }
        try {
            val opened = beginLearning(::onInput, ::onStatus)
            // If the dialog was released while beginLearning ran, the new subscription is closed
            // at once instead of being kept.
            if (closed) opened.close() else subscription = opened
        } catch (failure: Exception) {
            // A failed start only changes the status line; keys delivered to the dialog window can
            // still be learned.
            onStatus("车机按键监听未启动（${failure.javaClass.simpleName}）。仍可尝试直接发送到此窗口的实体按键。")
        }
    }

    fun dismiss() {
        // When the window is not showing there is no dismiss callback, so release is called
        // directly; it has no effect a second time.
        if (dialog.isShowing) dialog.dismiss() else release()
    }

    fun onInput(input: LegacyWheelInput) = onMain {
        // Inputs arriving while a conflict or reset prompt is open are dropped.
        if (!isShowing || confirmation != null) return@onMain
        val action = selected ?: return@onMain
        if (!LegacyWheelMappings.isAssignable(input)) {
            feedback.text = "收到系统保留按键，不能用于学习；请换一个实体按键。"
            return@onMain
        }
        // A key already bound to the same action is saved again without a prompt.
        val existing = mappings.resolve(input)
        scroll.smoothScrollTo(0, 0)
        if (existing != null && existing != action) {
            // The dismiss listener also runs after "replace", and this flag keeps it from
            // overwriting the success message.
            var replacementRequested = false
            feedback.text = "已收到${describe(input)}，与${existing.label}冲突；尚未保存。"
            val conflictDialog = AlertDialog.Builder(context)
                .setTitle("按键已被使用")
                .setMessage("${describe(input)}当前用于${existing.label}。是否改为${action.label}？")
                .setPositiveButton("替换") { _, _ ->
                    replacementRequested = true
                    if (!closed) save(input, action)
                }
                .setNegativeButton("继续等待", null)
                .create()
            confirmation = conflictDialog
            conflictDialog.setOnDismissListener {
                // The identity check avoids clearing a newer prompt stored in the meantime.
                if (confirmation === conflictDialog) confirmation = null
                if (!closed && selected != null && !replacementRequested) {
                    feedback.text = "等待${action.label}的实体按键，尚未保存新映射。"
                }
            }
            conflictDialog.show()
        } else {
            save(input, action)
        }
    }

    private fun onStatus(message: String) = onMain {
        if (isShowing) channelStatus.text = message
    }

    private fun select(action: LegacyWheelAction) {
        if (!isShowing) return
        // Picking another action closes any open prompt without applying it and starts a fresh
        // wait.
        confirmation?.dismiss()
        tracker.clear()
        selected = action
        val generation = ++waitGeneration
        feedback.text = "等待${action.label}的实体按键…尚未收到。短按后松开，或按住约半秒学习长按。"
        scroll.smoothScrollTo(0, 0)
        // After 15 seconds without input, an unchanged wait for this action shows a hint; the
        // generation check ignores stale posts.
        main.postDelayed({
            if (isShowing && selected == action && waitGeneration == generation && confirmation == null) {
                feedback.text = "仍未收到${action.label}的按键。请确认车机把实体按键交给应用；若提示 SDK 授权失败，该通道暂不可用。未更改映射。"
            }
        }, 15_000)
    }

    private fun save(input: LegacyWheelInput, action: LegacyWheelAction) {
        updateMapping("保存") {
            mappings.assign(input, action)
            // Runs only after assign succeeds, so on failure the action stays selected and the
            // user can press again.
            cancelWaiting()
            feedback.text = "学习成功：${describe(input)} → ${action.label}。"
            refreshBindings()
        }
    }

    private fun confirmReset() {
        // Only one prompt can be open at a time.
        if (closed || confirmation != null) return
        cancelWaiting()
        val resetDialog = AlertDialog.Builder(context)
            .setTitle("恢复默认方控")
            .setMessage("清除全部学习映射，恢复默认按键行为？")
            .setPositiveButton("恢复默认") { _, _ ->
                if (closed) return@setPositiveButton
                updateMapping("重置") {
                    mappings.reset()
                    feedback.text = "已恢复默认按键行为。"
                    refreshBindings()
                }
            }
            .setNegativeButton("取消", null)
            .create()
        confirmation = resetDialog
        resetDialog.setOnDismissListener { if (confirmation === resetDialog) confirmation = null }
        resetDialog.show()
    }

    private fun cancelWaiting() {
        selected = null
        waitGeneration += 1
        tracker.clear()
    }

    private fun refreshBindings() {
        actionButtons.forEach { (action, button) ->
            val input = mappings.binding(action)
            button.text = "${action.label}\n${input?.let(::describe) ?: "默认（未学习）"}"
            // A clear button is enabled only while its action has a learned binding.
            clearButtons[action]?.isEnabled = input != null
        }
    }

    private fun release() {
        if (closed) return
        // Set first so callbacks already posted through onMain are skipped.
        closed = true
        cancelWaiting()
        capturedKeys.clear()
        main.removeCallbacksAndMessages(null)
        confirmation?.dismiss()
        confirmation = null
        val oldSubscription = subscription
        subscription = null
        // Errors from closing are ignored so that onDismiss still runs.
        runCatching { oldSubscription?.close() }
        onDismiss()
    }

    private fun onMain(block: () -> Unit) {
        // Runs at once on the main thread; otherwise it is posted and skipped if the dialog closed
        // in between.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post { if (!closed) block() }
    }

    // On failure, the rest of block is skipped and the feedback line names the operation and the
    // exception class.
    private fun updateMapping(operation: String, block: () -> Unit) {
        try {
            block()
        } catch (error: Exception) {
            feedback.text = "${operation}失败，请重试（${error.javaClass.simpleName}）。"
        }
    }

    private fun describe(input: LegacyWheelInput): String {
        // Any source other than this one tag is shown as Android.
        val source = if (input.source == "ECARX") "车机媒体" else "Android"
        val mode = if (input.longPress) "长按" else "短按"
        return "${source}键 ${input.keyCode} · $mode"
    }

    private fun label(value: String) = TextView(context).apply {
        text = value
        textSize = 16f
        setPadding(0, dp(4), 0, dp(8))
    }

    // Rounds to the nearest pixel: at density 2.75, 20dp gives 55 + 0.5 = 55.5, which becomes 55.
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}
