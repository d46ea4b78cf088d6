/*
 * Shows the phone session's video in a full-screen TextureView and lays a settings form over it
 * that hides once video frames arrive. Between onStart and onStop the activity binds to
 * LegacySessionService and hands it the surface, the display size and two callbacks. The service's
 * listener calls render(), the one place that brings every control, dialog and the volume stream
 * in line with the service state and the stored preferences. Every connection attempt goes through
 * startAutomaticConnection, which gathers runtime permissions and VPN consent before it starts the
 * service with a PREPARE intent. Setup dialogs are gated by canShowSetup, and showSetupDialog
 * keeps only one open at a time.
 */
package com.evvelin.xcertplay.legacy

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import java.io.File

/**
 * Legacy CarPlay screen: renders the video into a TextureView and hosts the
 * connection settings.
 */
class LegacyActivity : Activity(), TextureView.SurfaceTextureListener {
    /**
     * Holds the texture underneath and the form on top; it takes focus so the soft keyboard can be
     * closed against its window token.
     */
    private lateinit var root: FrameLayout
    private lateinit var texture: TextureView
    /**
     * connectionScreen and form are the same object; form is the ScrollView view of it whose
     * visibility render switches when video starts or stops.
     */
    private lateinit var connectionScreen: LegacyConnectionScreen
    private lateinit var form: ScrollView
    private lateinit var status: TextView
    private lateinit var wired: CheckBox
    private lateinit var automatic: CheckBox
    private lateinit var microphone: CheckBox
    private lateinit var phoneButton: Button
    private lateinit var connect: Button
    /**
     * Turns raw touches into events sent through the service controller; its third argument opens
     * the connected settings from a gesture.
     */
    private lateinit var carPlayTouch: LegacyCarPlayTouchHandler
    /**
     * Non-null only from onServiceConnected until onServiceDisconnected or onStop, so every use
     * goes through a null-safe call.
     */
    private var service: LegacySessionService? = null
    /**
     * Created when the SurfaceTexture becomes available and released when it is destroyed;
     * whichever side appears second (surface or service) hands it to the service.
     */
    private var surface: Surface? = null
    private var phoneAddress: String? = null
    /**
     * This label is shown until a phone is chosen and stored under "phoneName".
     */
    private var phoneName = "选择已配对的 iPhone"
    /**
     * True only when bindService succeeded, so onStop calls unbindService at most once per start.
     */
    private var bound = false
    /**
     * Prevents a second VPN consent screen while one is open; cleared when the result for request
     * code 46 arrives.
     */
    private var vpnConsentPending = false
    /**
     * True between onStart and onStop; it gates the render report, texture counting and
     * canShowSetup.
     */
    private var started = false
    /**
     * True while the form is shown over live video; touches on the texture are then swallowed and
     * render keeps the form visible.
     */
    private var connectedSettingsOpen = false
    /**
     * True from the microphone permission request until its result; saved across recreation, it
     * defers connection attempts and makes the checkbox show checked but disabled.
     */
    private var microphonePermissionPending = false
    /**
     * Records whether the session was active when the wheel learning dialog opened, so render can
     * close the dialog once learning is no longer allowed.
     */
    private var wheelLearningStartedConnected = false
    /**
     * The last microphone error that was toasted, so each distinct error is toasted only once; it
     * follows the service value back to null.
     */
    private var shownMicrophoneError: String? = null
    private var manualHotspotDialog: AlertDialog? = null
    private lateinit var versionSettings: EasyPlayVersionSettings

    private var bluetoothDisplayName: String? = null
    private var bluetoothNameLoading = false
    /**
     * Sticky flag OR-ed in until an attempt actually starts the service, so a hotspot change
     * survives a detour through a permission or VPN prompt.
     */
    private var manualHotspotChangedPending = false
    /**
     * Set while render writes the microphone checkbox so its listener does not treat the write as
     * a user change.
     */
    private var syncingMicrophone = false
    /**
     * The single setup dialog on screen; its own dismiss listener clears it only while it is still
     * the current one.
     */
    private var setupDialog: AlertDialog? = null
    private var wheelLearningDialog: LegacyWheelLearningDialog? = null
    private var diagnosticsRunning = false
    /**
     * Address handed to the next PREPARE intent and then cleared, so a phone choice is sent once.
     */
    private var selectedPhonePending: String? = null
    private val renderDiagnostics = Handler(Looper.getMainLooper())
    /**
     * Count of texture updates since the last report; together with the timestamp below it feeds
     * the periodic render log.
     */
    private var textureUpdates = 0L
    /**
     * -1 means no frame has been drawn since the last onStart.
     */
    private var lastTextureUpdateMs = -1L
    /**
     * Reposts itself every 5 s while started; onStart and onStop remove pending copies so only one
     * chain runs.
     */
    private val reportTextureUpdates = object : Runnable {
        override fun run() {
            if (!started) return
            // Example: last update at uptime 10_000 ms and now 12_500 ms gives 2_500; before any
            // update the age stays -1.
            val age = if (lastTextureUpdateMs < 0L) {
                -1L
            } else {
                (SystemClock.uptimeMillis() - lastTextureUpdateMs).coerceAtLeast(0L)
            }
            val count = textureUpdates
            val available = surface?.isValid == true
            Log.i(
                "DiPlay-Legacy",
                "Render: texture updates=$count lastUpdateAgeMs=$age " +
                    "surfaceAvailable=$available",
            )
            // The count restarts per report, so each log line covers about one 5 s window, for
            // example about 150 at 30 frames per second.
            textureUpdates = 0L
            renderDiagnostics.postDelayed(this, 5_000L)
        }
    }

    /**
     * Links the activity to the bound service; callbacks from the service are posted to the UI
     * thread and ignored once the activity is finishing or destroyed.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The local name shadows the bound field; the binder is expected to be the service's
            // LocalBinder.
            val bound = (binder as LegacySessionService.LocalBinder).service
            bound.listener = {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) render()
                }
            }
            // Lets the service ask for the connected settings; showCarPlaySettings itself refuses
            // when no video is shown.
            bound.onHostUi = {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        showCarPlaySettings()
                    }
                }
            }
            // Size and current surface are pushed before the field is set; the surface may still
            // be null here and arrive later through onSurfaceTextureAvailable.
            val profile = displayProfile()
            bound.setDisplaySize(profile.width, profile.height)
            bound.surface = surface
            bound.refreshMicrophoneCapture()
            // Assigned before render so render sees the connected service.
            service = bound
            render()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // With no service, render falls back to the idle form and the music stream.
            service = null
            render()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while CarPlay is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The same device check runs in onWindowFocusChanged; both must agree or the navigation
        // bar flickers between states.
        val carDock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            Build.DEVICE.startsWith("e03", ignoreCase = true)
        val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
        // The car dock keeps its navigation bar visible.
        window.decorView.systemUiVisibility =
            if (carDock) immersive else immersive.or(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        // Volume keys control music until render switches to the stream the service asks for.
        volumeControlStream = AudioManager.STREAM_MUSIC
        val settings = LegacyStorage(this).settings
        microphonePermissionPending =
            savedInstanceState?.getBoolean("microphonePermissionPending", false) == true
        // A "connectionMode" extra overrides the stored mode before the checkboxes read it.
        val requestedWired = requestedWiredMode(intent)
        if (requestedWired != null) {
            settings.edit().putBoolean("wired", requestedWired).apply()
        }
        // Opening from the launcher in wireless mode turns automatic
        // connection on.
        if (
            savedInstanceState == null &&
            isLauncherOpen(intent) &&
            !settings.getBoolean("wired", false)
        ) {
            // Runs only on first creation, so a recreation after rotation does not force automatic
            // mode back on.
            settings.edit().putBoolean("autoConnect", true).apply()
        }
        phoneAddress = settings.getString("phone", null)
        // The non-null default covers a fresh install, where the key has never been written.
        phoneName = settings.getString("phoneName", "选择已配对的 iPhone")!!

        root = FrameLayout(this).apply { isFocusableInTouchMode = true }
        // Arguments are the screen density, the sink for converted touch events, and the callback
        // that opens connected settings.
        carPlayTouch = LegacyCarPlayTouchHandler(
            resources.displayMetrics.density,
            { events ->
                service?.controller?.sendTouch(events)
            },
            ::showCarPlaySettings,
        )
        texture = TextureView(this).apply {
            surfaceTextureListener = this@LegacyActivity
            // No active session: cancel any gesture and let the touch through. Settings open:
            // consume it so nothing reaches the phone. Otherwise the handler decides using the
            // view size.
            setOnTouchListener { view, event ->
                val running = service
                if (running == null || !running.active) {
                    carPlayTouch.cancel()
                    false
                } else if (connectedSettingsOpen) {
                    true
                } else {
                    val consumed = carPlayTouch.onTouch(event, view.width, view.height)
                    if (
                        consumed && event.actionMasked == MotionEvent.ACTION_UP &&
                        !connectedSettingsOpen
                    ) {
                        // A consumed lift calls performClick so the view's click handling stays
                        // consistent with the custom touch listener.
                        view.performClick()
                    }
                    consumed
                }
            }
        }
        root.addView(texture, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        connectionScreen = LegacyConnectionScreen(this)
        form = connectionScreen
        status = connectionScreen.status
        wired = connectionScreen.wired
        automatic = connectionScreen.automatic
        microphone = connectionScreen.microphone
        phoneButton = connectionScreen.phoneButton.apply { text = phoneName }
        connect = connectionScreen.connect
        // The checkboxes get their stored states before any listener is attached, so these writes
        // do not save or start anything.
        wired.isChecked = settings.getBoolean("wired", false)
        automatic.isChecked = settings.getBoolean("autoConnect", true)
        microphone.isChecked = settings.getBoolean("microphone", false)
        // The checked state follows the preference and the permission, not
        // saved view state.
        microphone.isSaveEnabled = false
        microphone.setOnCheckedChangeListener { _, enabled ->
            if (syncingMicrophone) return@setOnCheckedChangeListener
            changeMicrophone(enabled)
        }

        // Saving the mode and rendering is enough here; phone choice and wired toggling are
        // enabled by render from this state.
        wired.setOnCheckedChangeListener { _, checked ->
            settings.edit().putBoolean("wired", checked).apply()
            render()
        }
        // Other code starts a connection just by checking this box, relying on this listener;
        // unchecking stops the session.
        automatic.setOnCheckedChangeListener { _, enabled ->
            settings.edit().putBoolean("autoConnect", enabled).apply()
            if (enabled) startAutomaticConnection() else service?.stopSession()
            render()
        }
        // One button with three roles: return to live video, open Bluetooth settings while waiting
        // wirelessly, or start and stop through connectOrStop.
        connect.setOnClickListener {
            val running = service
            if (running?.hasVideoFrame == true) {
                returnToCarPlay()
            } else if (
                running?.waitingAutomatically == true &&
                !wired.isChecked
            ) {
                // While waiting for the phone in wireless mode, open the
                // Bluetooth settings.
                openSettings(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
            } else {
                connectOrStop()
            }
        }
        connectionScreen.bluetoothCard.setOnClickListener {
            openSettings(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
        }
        connectionScreen.wifiCard.setOnClickListener { showHotspotCredentials() }
        connectionScreen.credentials.setOnClickListener { showHotspotCredentials() }
        phoneButton.setOnClickListener { choosePhone() }
        connectionScreen.wirelessSettings.setOnClickListener {
            openSettings(android.provider.Settings.ACTION_WIRELESS_SETTINGS)
        }
        connectionScreen.discoveryConflictAction.setOnClickListener {
            openEsApplicationSettings()
        }
        connectionScreen.onReturnToCarPlay = { returnToCarPlay() }
        connectionScreen.returnToCarPlay.setOnClickListener { returnToCarPlay() }
        // Checks in order: a pending microphone change shows a wait message, an unchecked
        // microphone asks to enable it, and a false requestSiri reports no connection.
        connectionScreen.siri.setOnClickListener {
            if (
                !microphonePermissionPending &&
                service?.microphoneChangePending != true
            ) {
                if (!microphone.isChecked) {
                    toast("请先启用车机麦克风")
                } else if (service?.controller?.requestSiri() != true) {
                    toast("CarPlay 尚未连接")
                }
            } else {
                toast("麦克风正在准备，请稍后再试")
            }
        }
        connectionScreen.diagnostics.setOnClickListener { diagnostics() }
        connectionScreen.wheelLearning.setOnClickListener { showWheelLearning() }
        connectionScreen.frameRate.setOnClickListener { showFrameRateSettings() }
        connectionScreen.resolution.setOnClickListener { showResolutionSettings() }
        // The volume dialog edits the stored settings and calls back so the service rereads its
        // volumes.
        connectionScreen.audioVolumes.setOnClickListener {
            if (canShowSetup()) {
                showSetupDialog(
                    LegacyAudioVolumeDialog.builder(
                        this,
                        LegacyStorage(this).settings,
                    ) { service?.refreshAudioVolumes() },
                )
            }
        }

        // The adapter for showSetupDialog reports only whether a dialog was shown, since the
        // version settings do not need the dialog itself.
        versionSettings = EasyPlayVersionSettings(
            activity = this,
            onStatus = { message, checking ->
                connectionScreen.updateStatus.text = message
                connectionScreen.checkUpdate.isEnabled = !checking
                connectionScreen.checkUpdate.text = if (checking) "正在检查…" else "检查更新"
            },
            canShow = ::canShowSetup,
            showDialog = { builder -> showSetupDialog(builder) != null },
        )
        connectionScreen.checkUpdate.setOnClickListener {
            versionSettings.checkForUpdates()
        }
        connectionScreen.versionHistory.setOnClickListener {
            versionSettings.showVersionHistory()
        }
        connectionScreen.about.setOnClickListener { versionSettings.showAbout() }
        // Added after the texture so the form draws on top of the video.
        root.addView(form, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
        root.requestFocus()
        // The first render runs with no service yet, so the form starts in its idle state.
        render()

    }

    /**
     * True only for the launcher's MAIN action with the LAUNCHER category.
     */
    private fun isLauncherOpen(intent: Intent?): Boolean =
        intent?.action == Intent.ACTION_MAIN &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER)

    /**
     * Any other or missing value returns null and leaves the stored mode untouched.
     */
    private fun requestedWiredMode(intent: Intent?): Boolean? =
        when (intent?.getStringExtra("connectionMode")) {
            "wireless" -> false
            "wired" -> true
            else -> null
        }

    /**
     * Delivered to the running instance; the new intent replaces the old one so later reads of
     * intent see it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val requestedWired = requestedWiredMode(intent)
        if (requestedWired != null) {
            LegacyStorage(this).settings.edit()
                .putBoolean("wired", requestedWired).apply()
            // Setting the checkbox also fires its listener, which saves and renders again.
            wired.isChecked = requestedWired
        }
        if (isLauncherOpen(intent)) {
            // A launcher open in wireless mode starts connecting.
            if (!wired.isChecked) {
                if (automatic.isChecked) {
                    startAutomaticConnection()
                } else {
                    automatic.isChecked = true
                }
                render()
                return
            }
        }
        // An explicit mode change with automatic mode on starts a fresh attempt in the new mode.
        if (requestedWired != null && automatic.isChecked) {
            startAutomaticConnection()
        }
        render()
    }

    override fun onStart() {
        super.onStart()
        started = true
        textureUpdates = 0L
        lastTextureUpdateMs = -1L
        // Removing first keeps a single report chain if onStart runs again without onStop.
        renderDiagnostics.removeCallbacks(reportTextureUpdates)
        renderDiagnostics.postDelayed(reportTextureUpdates, 5_000L)
        Log.i("DiPlay-Legacy", "Render: activity state=started")

        refreshCarBluetoothName()
        // BIND_AUTO_CREATE creates the service if needed; callbacks arrive later through
        // connection.
        bound = bindService(
            Intent(this, LegacySessionService::class.java),
            connection,
            Context.BIND_AUTO_CREATE,
        )
        // autoConnect defaults to true, so a fresh install tries to connect as soon as the screen
        // starts.
        if (LegacyStorage(this).settings.getBoolean("autoConnect", true)) {
            startAutomaticConnection()
        }
    }

    override fun onStop() {
        // Cleared first so the texture counter, report and setup dialogs stop acting for a stopped
        // screen.
        started = false
        volumeControlStream = AudioManager.STREAM_MUSIC
        carPlayTouch.cancel()
        connectedSettingsOpen = false
        connectionScreen.resetSettings()
        renderDiagnostics.removeCallbacks(reportTextureUpdates)
        Log.i("DiPlay-Legacy", "Render: activity state=stopped")
        wheelLearningDialog?.dismiss()
        versionSettings.onUnavailable()
        setupDialog?.dismiss()
        // Callbacks and the surface are detached before unbinding, so the service no longer calls
        // into or draws for this activity.
        service?.listener = null
        service?.onHostUi = null
        service?.surface = null
        if (bound) unbindService(connection)
        bound = false
        service = null
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keep a running permission request across recreation. The checked
        // state itself is not saved.
        outState.putBoolean("microphonePermissionPending", microphonePermissionPending)
        super.onSaveInstanceState(outState)
    }

    /**
     * Turning off clears any pending request; turning on without RECORD_AUDIO on API 23+ starts
     * one request, otherwise the preference is applied directly.
     */
    private fun changeMicrophone(enabled: Boolean) {
        if (!enabled) microphonePermissionPending = false
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Repeated toggles while a request is open are ignored.
            if (microphonePermissionPending) return
            microphonePermissionPending = true
            // Keep the preference off until the system result arrives.
            LegacyStorage(this).settings.edit()
                .putBoolean("microphone", false)
                .apply()
            // render now shows the box checked and disabled because the request is pending.
            render()
            requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                MICROPHONE_PERMISSION_REQUEST,
            )
        } else {
            applyMicrophonePreference(enabled)
        }
    }

    /**
     * The preference is saved before the service is asked, because the service reads it; a false
     * answer reverts it to off. With no service the refresh call yields null and the saved value
     * stands.
     */
    private fun applyMicrophonePreference(enabled: Boolean) {
        LegacyStorage(this).settings.edit().putBoolean("microphone", enabled).apply()
        if (service?.refreshMicrophoneCapture() == false) {
            LegacyStorage(this).settings.edit().putBoolean("microphone", false).apply()
            // Only toast here when the service has no error of its own to show.
            if (service?.microphoneCaptureError == null) {
                toast("麦克风状态暂时无法更改，请稍后重试")
            }
        }
        render()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes, or arriving with no request pending, are ignored.
        if (requestCode != MICROPHONE_PERMISSION_REQUEST || !microphonePermissionPending) {
            return
        }
        // Cleared before the lifecycle check so a finishing activity does not keep a stale pending
        // flag.
        microphonePermissionPending = false
        if (isFinishing || isDestroyed) return
        val microphoneIndex = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
        // Approval needs the permission in the result array, a granted entry at that index and a
        // live check that agrees.
        val approved = microphoneIndex >= 0 &&
            grantResults.getOrNull(microphoneIndex) == PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        applyMicrophonePreference(approved)
        if (!approved) toast("未获得麦克风权限，已保持静音")
    }

    /**
     * Waiting automatically: turn automatic off (its listener saves and stops) and stop the
     * session. Automatic off: check it to start. Otherwise start a new attempt.
     */
    private fun connectOrStop() {
        if (service?.waitingAutomatically == true) {
            // Unchecking saves the preference through the listener.
            automatic.isChecked = false
            service?.stopSession()
        } else if (!automatic.isChecked) {
            automatic.isChecked = true
        } else {
            startAutomaticConnection()
        }
    }

    /**
     * The hotspot-change flag is merged in before any early return, so a deferred attempt still
     * carries it.
     */
    private fun startAutomaticConnection(manualHotspotChanged: Boolean = false) {
        manualHotspotChangedPending =
            manualHotspotChangedPending || manualHotspotChanged
        // A microphone request in progress wins; its result path calls applyMicrophonePreference,
        // not this method.
        if (microphonePermissionPending) return
        // Request the runtime permissions this attempt needs before the
        // service is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Collects every missing permission into one request: the microphone when enabled, and
            // Bluetooth connect on API 31+ in wireless mode.
            val missing = mutableListOf<String>()
            if (
                microphone.isChecked &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                missing += Manifest.permission.RECORD_AUDIO
            }
            if (
                !wired.isChecked &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                missing += Manifest.permission.BLUETOOTH_CONNECT
            }
            if (missing.isNotEmpty()) {
                // The attempt stops here; it starts again on the next trigger once the permissions
                // are granted.
                requestPermissions(missing.toTypedArray(), 44)
                return
            }
        }
        if (wired.isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // prepare returns an intent only when user consent is still needed; code 46 brings the
            // answer back to onActivityResult.
            VpnService.prepare(this)?.let { intent ->
                if (!vpnConsentPending) {
                    vpnConsentPending = true
                    startActivityForResult(intent, 46)
                }
                // Returns even when a consent screen is already open, so the service never starts
                // without consent.
                return
            }
        }
        // Focus moves to the root so the keyboard can be hidden before the connection starts.
        root.requestFocus()
        val input = getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager
        input.hideSoftInputFromWindow(root.windowToken, 0)
        // The current display plan is sent as width and height extras with the PREPARE action.
        val profile = displayProfile()
        val intent = Intent(this, LegacySessionService::class.java)
            .setAction(LegacySessionService.ACTION_PREPARE)
            .putExtra("width", profile.width)
            .putExtra("height", profile.height)
        if (manualHotspotChangedPending) {
            intent.putExtra("manualHotspotChanged", true)
        }
        selectedPhonePending?.let { address ->
            intent.putExtra(LegacySessionService.EXTRA_SELECTED_PHONE, address)
        }
        // The pending flags are cleared only after the service is started, so every earlier return
        // keeps them for the next try.
        startService(intent)
        manualHotspotChangedPending = false
        selectedPhonePending = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the VPN consent result is handled here; success retries the whole attempt from the
        // permission checks.
        if (requestCode == 46) {
            vpnConsentPending = false
            if (resultCode == RESULT_OK) startAutomaticConnection()
            else toast("有线网络授权未完成")
        }
    }

    /**
     * On API 31+ without Bluetooth connect, the permission is requested and the user taps again
     * after granting.
     */
    private fun choosePhone() {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                45,
            )
            return
        }

        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null || !adapter.isEnabled) {
                toast("请先开启系统蓝牙")
                return
            }
            // Bonded devices are sorted by name, with nameless devices first.
            val phones = adapter.bondedDevices.sortedBy { it.name }
            if (phones.isEmpty()) {
                toast("尚无已配对设备，请先在系统设置中配对 iPhone")
                return
            }
            showSetupDialog(
                AlertDialog.Builder(this)
                    .setTitle("选择 iPhone")
                    .setItems(
                        phones.map { "${it.name ?: "蓝牙设备"} · ${it.address}" }
                            .toTypedArray(),
                    ) { _, index ->
                        phoneAddress = phones[index].address
                        phoneName = phones[index].name ?: "iPhone"
                        phoneButton.text = phoneName
                        LegacyStorage(this).settings.edit()
                            .putString("phone", phoneAddress)
                            .putString("phoneName", phoneName).apply()
                        // Hand the chosen phone to the next connection attempt.
                        selectedPhonePending = phoneAddress
                        if (!automatic.isChecked) {
                            automatic.isChecked = true
                        } else {
                            startAutomaticConnection()
                        }
                    }
                    .setNegativeButton("取消", null),
            )
        } catch (error: Exception) {
            // Bluetooth failures are reported by exception class name only.
            toast("无法读取蓝牙：${error.javaClass.simpleName}")
        }
    }

    /**
     * Brings every control in line with the service and stored settings; called after any change
     * and from the service listener, always on the UI thread.
     */
    fun render() {
        val running = service
        // With no service the music stream is used; changes are written only when they differ.
        val requiredStream = running?.audioVolumeControlStream
            ?: AudioManager.STREAM_MUSIC
        if (volumeControlStream != requiredStream) volumeControlStream = requiredStream
        // Without video, touches are cancelled and connected settings close, along with their
        // dialogs and settings page.
        if (running?.hasVideoFrame != true) {
            carPlayTouch.cancel()
            if (connectedSettingsOpen) {
                connectedSettingsOpen = false
                versionSettings.onUnavailable()
                setupDialog?.dismiss()
                connectionScreen.resetSettings()
            }
        }
        // The wheel learning dialog closes when setup is not allowed, there is no service, or an
        // active or formerly active session is no longer in connected learning.
        if (
            !canShowSetup() || running == null ||
            (
                (running.active || wheelLearningStartedConnected) &&
                    !running.isConnectedWheelLearning
                )
        ) {
            wheelLearningDialog?.dismiss()
        }
        connectionScreen.wheelLearning.isEnabled = canLearnWheelKeys()
        // The label shows the stored frame rate, so it updates right after the frame rate dialog
        // saves.
        connectionScreen.frameRate.text =
            "画面帧率：${LegacyVideoSettings.frameRate(LegacyStorage(this).settings)} 帧"
        connectionScreen.frameRate.isEnabled = canShowSetup()
        connectionScreen.audioVolumes.isEnabled = canShowSetup()
        syncingMicrophone = true
        try {
            // A pending permission request renders as checked.
            microphone.isChecked =
                microphonePermissionPending ||
                LegacyStorage(this).settings.getBoolean("microphone", false)
        } finally {
            syncingMicrophone = false
        }
        // The box is locked while setup is not allowed, a request or service-side change is
        // pending, or the session is closing.
        microphone.isEnabled =
            canShowSetup() && !microphonePermissionPending &&
                running?.microphoneChangePending != true &&
                running?.closing != true
        val microphoneError = running?.microphoneCaptureError
        // Each new error text is toasted once; the same error on later renders stays quiet.
        if (microphoneError != null && microphoneError != shownMicrophoneError) {
            toast(microphoneError)
        }
        shownMicrophoneError = microphoneError
        if (!canEditManualHotspot()) manualHotspotDialog?.dismiss()

        // With video and no connected settings, the form hides and its dialogs close once, on the
        // transition; the early return skips the form controls.
        if (running?.hasVideoFrame == true && !connectedSettingsOpen) {
            if (form.visibility != View.GONE) {
                versionSettings.onUnavailable()
                setupDialog?.dismiss()
                connectionScreen.resetSettings()
                form.visibility = View.GONE
            }
            return
        }
        form.visibility = View.VISIBLE
        connectionScreen.render(running, bluetoothDisplayName)

        // Inactive means the service is neither busy nor active; a missing service counts as
        // inactive.
        val inactive = running?.busy != true && running?.active != true
        phoneButton.isEnabled = !wired.isChecked
        // The mode can change only while inactive and not waiting automatically.
        wired.isEnabled = inactive && running?.waitingAutomatically != true
        automatic.isEnabled = running?.active != true
        // The system settings shortcuts are disabled while a session is active.
        connectionScreen.bluetoothCard.isEnabled = running?.active != true
        connectionScreen.wirelessSettings.isEnabled = running?.active != true
    }

    /**
     * Only opens over live video and only once; render then keeps the form visible because
     * connectedSettingsOpen is true.
     */
    fun showCarPlaySettings() {
        if (!started || isFinishing || isDestroyed) return
        if (service?.hasVideoFrame != true || connectedSettingsOpen) return
        connectedSettingsOpen = true
        connectionScreen.showConnectedSettings()
        render()
    }

    fun returnToCarPlay() {
        // Cancelling the gesture first avoids a half-finished touch reaching the phone as the form
        // hides.
        carPlayTouch.cancel()
        connectedSettingsOpen = false
        render()
    }

    override fun onBackPressed() {
        // Back closes connected settings instead of leaving the activity.
        if (connectedSettingsOpen) returnToCarPlay() else super.onBackPressed()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplies the immersive flags on regaining focus, with the same device check as
        // onCreate.
        if (hasFocus) {
            val visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN
            val carDock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                Build.DEVICE?.startsWith("e03", ignoreCase = true) == true
            window?.decorView?.systemUiVisibility = if (carDock) {
                visibility
            } else {
                visibility.or(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            }
        }
    }

    /**
     * Returns null when Bluetooth connect is missing on API 31+, when there is no adapter, or when
     * reading the name throws.
     */
    @Suppress("DEPRECATION")
    private fun carBluetoothName(): String? = try {
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            BluetoothAdapter.getDefaultAdapter()?.name
        } else {
            null
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Reads the car's Bluetooth name on a background thread and renders it on
     * the UI thread.
     */
    private fun refreshCarBluetoothName() {
        // One background read at a time; the flag clears on the UI thread when it finishes.
        if (bluetoothNameLoading) return
        bluetoothNameLoading = true
        Thread({
            val name = carBluetoothName()
            runOnUiThread {
                bluetoothNameLoading = false
                // The flag is cleared before the lifecycle check so a later start can read the
                // name again.
                if (isFinishing || isDestroyed) return@runOnUiThread
                bluetoothDisplayName = name
                render()
            }
        }, "diplay-bluetooth-name").apply {
            // A daemon thread does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    /**
     * Where manual entry applies, the editor opens; otherwise the service's current hotspot name
     * and password are shown, an empty password meaning an open hotspot.
     */
    private fun showHotspotCredentials() {
        if (canEditManualHotspot()) {
            showManualHotspotSettings()
            return
        }
        val config = service?.hotspot
        if (config == null) {
            toast("热点还未准备好，请先开始连接")
            return
        }
        showSetupDialog(
            AlertDialog.Builder(this)
                .setTitle("车机 Wi-Fi")
                .setMessage(
                    "名称：${config.ssid}\n\n" +
                        if (config.password.isEmpty()) {
                            "开放热点，无密码"
                        } else {
                            "密码：${config.password}"
                        },
                )
                .setPositiveButton("关闭", null),
        )
    }

    /**
     * Manual hotspot entry is offered only on API 21-29, in wireless mode and
     * while no session is active, showing video or closing.
     */
    private fun canEditManualHotspot(): Boolean {
        // LOLLIPOP until R is the range 21 to 29, excluding R.
        val api = Build.VERSION.SDK_INT
        return api in Build.VERSION_CODES.LOLLIPOP until
            Build.VERSION_CODES.R &&
            !wired.isChecked &&
            service?.active != true &&
            service?.hasVideoFrame != true &&
            service?.closing != true
    }

    /**
     * Builds the manual hotspot editor; the buttons are wired after showing so validation errors
     * keep the dialog open.
     */
    private fun showManualHotspotSettings() {
        if (!canEditManualHotspot() || !canShowSetup()) return
        // Prefers the service's current hotspot, then the saved manual entry; with neither, the
        // fields start empty.
        val saved = service?.hotspot ?: LegacyManualHotspotSettings.load(this)
        // 20 dp in pixels; with density 1.5 this is 30 px sideways and 15 px vertically.
        val padding = (20 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, padding / 2)
        }
        content.addView(
            TextView(this).apply {
                text = "请先在车机系统设置中开启热点，并填写相同信息。\n" +
                    "仅在系统无法读取时使用；信息保存后等待实际连接验证。"
                textSize = 16f
            },
        )
        val ssid = EditText(this).apply {
            id = R.id.hotspot_ssid
            hint = "现有热点名称（SSID）"
            setSingleLine(true)
            // View state saving is off so a recreated dialog does not overwrite the loaded values.
            isSaveEnabled = false
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setText(saved?.ssid.orEmpty())
        }
        content.addView(ssid)
        val mode = RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
        }
        val wpa2 = RadioButton(this).apply {
            // Generated ids let the RadioGroup track which button is checked.
            id = View.generateViewId()
            text = "WPA2（有密码）"
        }
        val open = RadioButton(this).apply {
            id = View.generateViewId()
            text = "开放（无密码）"
        }
        mode.addView(wpa2)
        mode.addView(open)
        // WPA2 is preselected unless the saved hotspot is OPEN, including when nothing is saved.
        mode.check(
            if (saved?.security == ManualHotspotSecurity.OPEN) open.id else wpa2.id,
        )
        content.addView(mode)
        val password = EditText(this).apply {
            id = R.id.hotspot_password
            hint = "现有热点密码"
            setSingleLine(true)
            isSaveEnabled = false
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText(saved?.password.orEmpty())
            // The password field is enabled only while WPA2 is selected; the listener below keeps
            // this in step.
            isEnabled = wpa2.isChecked
        }
        content.addView(password)
        mode.setOnCheckedChangeListener { _, checkedId ->
            password.isEnabled = checkedId == wpa2.id
        }
        val message = TextView(this).apply { textSize = 15f }
        content.addView(message)
        // Null listeners here, replaced after show, so a tap on save or clear does not close the
        // dialog on its own.
        val dialog = AlertDialog.Builder(this)
            .setTitle("填写现有车机热点")
            .setView(ScrollView(this).apply { addView(content) })
            .setPositiveButton("保存并重试", null)
            .setNegativeButton("取消", null)
            .setNeutralButton("清除手填信息", null)
        // No dialog is created when setup is not allowed.
        val visibleDialog = showSetupDialog(dialog) ?: return
        manualHotspotDialog = visibleDialog
        visibleDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener {
                // The state may have changed while the dialog was open, so the button checks again
                // and closes instead of saving.
                if (!canEditManualHotspot() || !canShowSetup()) {
                    visibleDialog.dismiss()
                    return@setOnClickListener
                }
                // validate returns null for invalid input; the message then lists the rules and
                // the dialog stays open.
                val entered = LegacyManualHotspotSettings.validate(
                    ssid.text.toString(),
                    password.text.toString(),
                    if (open.isChecked) ManualHotspotSecurity.OPEN
                    else ManualHotspotSecurity.WPA2,
                )
                if (entered == null) {
                    message.text = "名称不能为空且最多 32 字节；" +
                        "WPA2 密码需为 8–63 个可打印 ASCII 字符，" +
                        "或 64 位十六进制密钥。"
                    return@setOnClickListener
                }
                // A failed write leaves the dialog open with an error message.
                try {
                    LegacyManualHotspotSettings.save(this, entered)
                } catch (_: Exception) {
                    // Report the failed write instead of claiming success.
                    message.text = "无法保存热点信息，请重试"
                    return@setOnClickListener
                }
                visibleDialog.dismiss()
                toast("信息已保存，等待实际连接验证")
                // The flag is set before the start, so an attempt started through the automatic
                // listener also carries the hotspot change.
                manualHotspotChangedPending = true
                if (!automatic.isChecked) automatic.isChecked = true
                else startAutomaticConnection(manualHotspotChanged = true)
            }
        visibleDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            .setOnClickListener {
                if (!canEditManualHotspot() || !canShowSetup()) {
                    visibleDialog.dismiss()
                    return@setOnClickListener
                }
                try {
                    LegacyManualHotspotSettings.clear(this)
                } catch (_: Exception) {
                    message.text = "无法清除手填热点信息，请重试"
                    return@setOnClickListener
                }
                visibleDialog.dismiss()
                toast("已清除手填信息")
                manualHotspotChangedPending = true
                // With automatic mode off, clearing only updates the stored entry and the flag
                // waits for the next attempt.
                if (automatic.isChecked) startAutomaticConnection(
                    manualHotspotChanged = true,
                )
            }
    }

    private fun diagnostics() {
        // Without a service the report is just the Android release and API level with a
        // not-connected line.
        val report = service?.report()
            ?: "Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}\n未启动连接"
        // The neutral button starts the device self-test, which has its own result dialog.
        showSetupDialog(
            AlertDialog.Builder(this)
                .setTitle("诊断信息")
                .setMessage(report)
                .setPositiveButton("复制") { _, _ ->
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE)
                        as ClipboardManager
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("${getString(R.string.app_name)}诊断", report),
                    )
                    toast("已复制诊断信息")
                }
                .setNeutralButton("运行车机自检") { _, _ -> runDeviceDiagnostics() }
                .setNegativeButton("关闭", null),
        )
    }

    /** Setup dialogs may open while started and either no video is shown or
     * the connected settings are open. */
    fun canShowSetup(): Boolean =
        started && !isFinishing && !isDestroyed &&
            (service?.hasVideoFrame != true || connectedSettingsOpen)

    /**
     * Learning needs setup to be allowed and the service to accept a new learning run.
     */
    private fun canLearnWheelKeys(): Boolean =
        canShowSetup() &&
            service?.canBeginWheelLearning == true

    /**
     * The frame rate is saved as "videoFps" and applies after reconnecting.
     */
    private fun showFrameRateSettings() {
        // Index 1 saves 60 and any other index saves 30 under "videoFps"; render then refreshes
        // the button label.
        if (!canShowSetup()) return
        val settings = LegacyStorage(this).settings
        val current = LegacyVideoSettings.frameRate(settings)
        val dialog = AlertDialog.Builder(this)
            .setTitle("画面帧率（重新连接后生效）")
            .setSingleChoiceItems(
                arrayOf("30 帧（默认）", "60 帧（实验）"),
                if (current == 60) 1 else 0,
            ) { dialog, index ->
                val fps = if (index == 1) 60 else 30
                settings.edit().putInt(LegacyVideoSettings.FRAME_RATE_KEY, fps).apply()
                dialog.dismiss()
                render()
                toast("已保存 $fps 帧，重新连接 CarPlay 后生效")
            }
            .setNegativeButton("取消", null)
        showSetupDialog(dialog)
    }

    private fun showWheelLearning() {
        // Refuses when learning is not allowed or a learning dialog is already showing.
        if (!canLearnWheelKeys() || wheelLearningDialog?.isShowing == true) return
        val running = service ?: return
        // An open setup dialog is closed so only the learning dialog remains.
        setupDialog?.dismiss()
        wheelLearningStartedConnected = running.active
        // lateinit lets onDismiss compare against its own dialog, so a stale dialog dismissing
        // late does not clear a newer one.
        lateinit var learning: LegacyWheelLearningDialog
        learning = LegacyWheelLearningDialog(
            context = this,
            beginLearning = running::beginWheelLearning,
            onDismiss = {
                if (wheelLearningDialog === learning) {
                    wheelLearningDialog = null
                    wheelLearningStartedConnected = false
                    render()
                }
            },
        )
        wheelLearningDialog = learning
        learning.show()
    }

    /**
     * Closes any learning or setup dialog, then shows the new one and records it; returns null
     * when setup is not allowed.
     */
    fun showSetupDialog(builder: AlertDialog.Builder): AlertDialog? {
        if (!canShowSetup()) return null
        wheelLearningDialog?.dismiss()
        setupDialog?.dismiss()
        return builder.create().also { dialog ->
            setupDialog = dialog
            dialog.setOnDismissListener {
                // The identity check keeps a late dismiss of an old dialog from clearing a newer
                // one.
                if (setupDialog === dialog) setupDialog = null
            }
            dialog.show()
        }
    }

    /**
     * Runs once at a time and only with no busy or active session; the result is saved to a file
     * and shown in a dialog.
     */
    private fun runDeviceDiagnostics() {
        if (diagnosticsRunning) {
            toast("自检仍在运行")
            return
        }
        if (service?.busy == true || service?.active == true) {
            toast("请先断开 CarPlay，再运行自检")
            return
        }
        diagnosticsRunning = true
        // The thread uses the application context, not the activity, for the checks and the file.
        val application = applicationContext
        status.text = "正在检查认证、解码器、蓝牙和热点…"
        // The checks run off the main thread; the result is shown on it.
        Thread({
            val message = try {
                // The report overwrites legacy-device-diagnostics.txt in the app's files directory
                // each run.
                LegacyDeviceDiagnostics.run(application).also {
                    File(application.filesDir, "legacy-device-diagnostics.txt")
                        .writeText(it)
                }
            } catch (error: Throwable) {
                "自检无法完成：${error.javaClass.simpleName}"
            }
            runOnUiThread {
                // Cleared before the lifecycle check so a later run is not blocked.
                diagnosticsRunning = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                status.text = "车机自检完成"
                showSetupDialog(
                    AlertDialog.Builder(this)
                        .setTitle("车机自检结果")
                        .setMessage(message)
                        .setPositiveButton("复制") { _, _ ->
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE)
                                as ClipboardManager
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText(
                                    "${getString(R.string.app_name)}车机自检",
                                    message,
                                ),
                            )
                        }
                        .setNegativeButton("关闭", null),
                )
            }
        }, "legacy-device-diagnostics").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Falls back to the main settings screen, and then to a toast, when no activity handles the
     * action.
     */
    private fun openSettings(action: String) {
        try {
            startActivity(Intent(action))
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(Intent(android.provider.Settings.ACTION_SETTINGS))
            } catch (_: ActivityNotFoundException) {
                toast("请从车机桌面打开系统设置")
            }
        }
    }

    /**
     * Opens the app info page for the package named in the URI only in wireless mode, with a
     * discovery port conflict reported and no session active or showing video.
     */
    private fun openEsApplicationSettings() {
        val running = service ?: return
        if (!canShowSetup() || wired.isChecked || running.wired ||
            !running.discoveryPortConflict || running.active ||
            running.hasVideoFrame
        ) return
        try {
            // Open the ES File Explorer app info page so the user can
            // force-stop it.
            startActivity(
                Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:com.estrongs.android.pop"),
                ),
            )
        } catch (_: Exception) {
            toast(
                "请在车机系统设置中打开 ES 文件浏览器的应用信息，" +
                    "点“强行停止”后返回 EasyPlay",
            )
        }
    }

    /**
     * Plans the display from the new texture size, stores it, sizes the buffer, then wraps the
     * texture in a Surface for the service.
     */
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        val profile = LegacyDisplayProfile.plan(
            windowManager.defaultDisplay,
            width,
            height,
        ).primary
        rememberDisplay(profile)
        LegacyDisplayProfile.applyBufferSize(surfaceTexture, profile)
        surface = Surface(surfaceTexture)
        // The service gets the surface only if already bound; otherwise onServiceConnected passes
        // it.
        service?.surface = surface
        Log.i("DiPlay-Legacy", "Render: surface state=available")
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Size changes update the stored and service display size; the existing Surface is kept.
        rememberDisplay(LegacyDisplayProfile.plan(windowManager.defaultDisplay, width, height).primary)
    }

    /**
     * Stored videoWidth and videoHeight win when positive; otherwise the laid-out texture size is
     * used. Before layout the texture is 0 wide and the stored value is passed even when it is 0.
     */
    private fun displayProfile(): LegacyDisplayProfile.Profile {
        val settings = LegacyStorage(this).settings
        return LegacyDisplayProfile.plan(
            display = windowManager.defaultDisplay,
            windowWidth = if (texture.width > 0) {
                settings.getInt("videoWidth", 0).takeIf { it > 0 } ?: texture.width
            } else {
                settings.getInt("videoWidth", 0)
            },
            windowHeight = if (texture.height > 0) {
                settings.getInt("videoHeight", 0).takeIf { it > 0 } ?: texture.height
            } else {
                settings.getInt("videoHeight", 0)
            },
        ).primary
    }

    private fun rememberDisplay(profile: LegacyDisplayProfile.Profile) {
        // Stored sizes are read later by displayProfile and by the resolution dialog; a chosen
        // scale keeps the size the dialog stored.
        val settings = LegacyStorage(this).settings
        if (settings.getInt("videoScale", 0) > 0) return
        settings.edit()
            .putInt("videoWidth", profile.width)
            .putInt("videoHeight", profile.height)
            .apply()
        service?.setDisplaySize(profile.width, profile.height)
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        // Frames drawn while stopped are not counted.
        if (!started) return
        textureUpdates += 1
        lastTextureUpdateMs = SystemClock.uptimeMillis()
    }

    /**
     * Touches, the service surface and the Surface are released first; returning true lets the
     * framework release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        carPlayTouch.cancel()
        service?.surface = null
        surface?.release()
        surface = null
        Log.i("DiPlay-Legacy", "Render: surface state=destroyed")
        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        if (service?.handleMediaKey(event) == true) true else super.dispatchKeyEvent(event)

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Lets the user pick a scale of 100%–150% of the real screen size. The
     * result is rounded up to even values, capped at 1920x1080 and saved as
     * videoWidth/videoHeight; 0 follows the screen.
     */
    private fun showResolutionSettings() {
        // The dialog saves width, height and the chosen percent; a default choice stores 0 for all
        // three.
        if (!canShowSetup()) return
        val settings = LegacyStorage(this).settings
        val scale = settings.getInt("videoScale", 0)
        // Stored percent maps to list index, for example 130 gives 3; unknown values select the
        // default.
        val selected = when (scale) { 110 -> 1; 120 -> 2; 130 -> 3; 140 -> 4; 150 -> 5; else -> 0 }
        // Scales base by percent and rounds the result up to an even value.
        fun even(base: Int, percent: Int): Int =
            (base * percent + 199) / 200 * 2
        val dialog = AlertDialog.Builder(this)
            .setTitle("画面分辨率（重新连接后生效）")
            .setSingleChoiceItems(
                arrayOf(
                    "默认（跟随屏幕，图标适中）",
                    "110%（图标略小）",
                    "120%（图标较小）",
                    "130%（图标很小）",
                    "140%（图标极小）",
                    "150%（图标最小）",
                ),
                selected,
            ) { dialog, index ->
                // Out-of-range choices fall back to the default.
                val guarded = if (index in 0..5) index else 0
                // Index 3 gives 130; index 0 leaves percent at 0.
                val percent = if (guarded == 0) 0 else intArrayOf(110, 120, 130, 140, 150)[guarded - 1]
                val width: Int
                val height: Int
                if (guarded == 0) {
                    // 0 follows the screen size.
                    width = 0; height = 0
                } else {
                    val realSize = Point()
                    // getRealSize gives the full display size, including system bar areas.
                    windowManager.defaultDisplay.getRealSize(realSize)
                    // Example at 110% on 1024x600: (1024*110+199)/200*2 = 1128 and
                    // (600*110+199)/200*2 = 660; each side is capped on its own at 1920 and 1080.
                    width = even(realSize.x, percent).coerceAtMost(1920)
                    height = even(realSize.y, percent).coerceAtMost(1080)
                }
                settings.edit()
                    .putInt("videoWidth", width)
                    .putInt("videoHeight", height)
                    .putInt("videoScale", percent)
                    .apply()
                dialog.dismiss()
                render()
                toast("分辨率已保存，重新连接 CarPlay 后生效")
            }
            .setNegativeButton("取消", null)
        showSetupDialog(dialog)
    }

    private companion object {
        /**
         * The only request code checked in onRequestPermissionsResult; codes 44, 45 and 46 appear
         * inline.
         */
        const val MICROPHONE_PERMISSION_REQUEST = 47
    }
}
