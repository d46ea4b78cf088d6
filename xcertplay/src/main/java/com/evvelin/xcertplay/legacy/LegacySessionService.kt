/*
 * Runs the phone-projection connection loop as a foreground Android service. It prepares Bluetooth
 * and the car hotspot, picks a paired phone and starts a CarPlayController that feeds an
 * AndroidMediaSink, or starts a wired USB session instead. onStartCommand turns on automatic mode
 * and schedules the poll runnable. checkPhone then scans on the single worker thread and hands off
 * to prepareConnection or startSession. Session callbacks are posted back to the main looper,
 * where the first rendered frame brings up the vehicle outputs (wheel keys, media center,
 * navigation bridge, metadata). stopSession tears all of this down behind the closing gate, and a
 * generation counter plus identity tokens make late worker results drop themselves.
 */
package com.evvelin.xcertplay.legacy

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.Surface
import android.view.WindowManager
import com.evvelin.xcertplay.airplay.AirPlayConfig
import com.evvelin.xcertplay.airplay.AirPlayDisplayConfig
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.airplay.CarPlayMediaEngine
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.media.CarPlayMetadataSnapshot
import com.evvelin.xcertplay.media.LegacyMediaCapabilities
import com.evvelin.xcertplay.network.CarHotspotStatus
import com.evvelin.xcertplay.network.LwipSessionNetwork
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.orchestration.CarPlayRuntimeConfig
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.CarPlayTransport
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import com.evvelin.xcertplay.orchestration.MfiTarget
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.transport.Iap2IdentificationConfig
import java.io.Closeable
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque

/**
 * Clients use the service two ways: they start it with intents, and they bind through LocalBinder
 * to read the public state fields and call stopSession, the wheel-learning entry points and the
 * refresh methods. Mutable state is owned by the main looper. Worker, receiver and session
 * callbacks move back onto it with main.post before they touch that state.
 */
class LegacySessionService : Service() {
    /**
     * Returns the service object itself, so the binder only works for clients in the same process.
     */
    inner class LocalBinder : Binder() {
        val service: LegacySessionService
            get() = this@LegacySessionService
    }

    /**
     * One steering-wheel key learning run. When borrowedOwner is non-null the run is connected: it
     * borrows the vehicle outputs of a live session, and keys reach it through
     * handleVehicleAndroidKey and handleVehicleWheelInput. Otherwise it runs idle: automatic
     * connection is paused and the run opens its own key channels in startWhenIdle. The UI's input
     * and status callbacks are always invoked on the main looper, and only while current() holds.
     */
    private inner class WheelLearning(
        private val resumeAutomatic: Boolean,
        private val input: (LegacyWheelInput) -> Unit,
        private val status: (String) -> Unit,
        private val borrowedOwner: Any?,
        private val borrowedGeneration: Int
    ) : Closeable {
        /**
         * Turns raw Android KeyEvents into LegacyWheelInput values. It is touched only under this
         * object's monitor, through the synchronized handleAndroid and the synchronized clear in
         * finish.
         */
        private val tracker = LegacyWheelKeyTracker()
        private val audio by lazy {
            getSystemService(AUDIO_SERVICE) as AudioManager
        }
        /**
         * control and center are set only in idle mode by startWhenIdle, and finish closes and
         * clears them. A connected run reuses the service's own mediaControl and mediaCenter
         * instead.
         */
        private var control: LegacyMediaControl? = null
        private var center: LegacyEcarxMediaCenter? = null
        /**
         * Volatile because current() can be evaluated on whatever thread delivers key events to
         * handleAndroid, while finish sets the flag on main.
         */
        @Volatile
        private var finished = false
        /**
         * Records that a focus request was attempted, even one that threw, so finish abandons
         * audio focus only when a request was actually made.
         */
        private var focusRequested = false
        /**
         * standardStatus and carStatus describe the Android key channel and the vehicle media
         * channel separately. updateStatus joins them into one line for the UI.
         */
        private var standardStatus = "Android 按键监听准备中"
        private var carStatus = "车机媒体接口准备中"

        /**
         * Focus changes are ignored, so losing transient focus does not end or alter the learning
         * run.
         */
        private val focusListener = AudioManager.OnAudioFocusChangeListener { }
        /**
         * Kept as a field so finish can cancel a retry that startWhenIdle posted while the service
         * was still closing.
         */
        private val start = Runnable { startWhenIdle() }

        /**
         * Fixed at construction: true when the run borrowed a live session's vehicle output owner.
         */
        val connected: Boolean
            get() = borrowedOwner != null

        /**
         * A run is current only while it is unfinished, is still the service's wheelLearning and
         * the service is not destroyed. A connected run also needs its borrowed owner and
         * generation to still hold vehicle input. An idle run needs no session to be active. Every
         * callback checks this first, so events arriving after close or after a session change are
         * dropped.
         */
        fun current(): Boolean = !finished && wheelLearning === this && !destroyed &&
            if (borrowedOwner != null) isVehicleInputOwner(borrowedOwner, borrowedGeneration) else !active

        /**
         * Creates no channels of its own. It only reports whether the service's existing Android
         * key listener and vehicle media channel are present, because keys will arrive through
         * them.
         */
        fun startConnected() {
            if (!current()) return
            standardStatus = if (mediaControl != null) "沿用当前 Android 按键监听" else "可尝试直接发送到窗口的按键"
            carStatus = if (mediaCenter != null) "沿用当前车机媒体按键通道" else "当前车机媒体接口未就绪"
            updateStatus()
        }

        /**
         * Must run on main. While stopSession is still closing the old controller, it re-posts
         * itself every 100 ms through the start runnable until the gate opens. The control check
         * makes a second call a no-op once channels exist.
         */
        fun startWhenIdle() {
            if (!current()) return
            if (closing) {
                runCatching { status("正在暂停自动连接，稍后即可学习按键…") }
                main.postDelayed(start, 100L)
                return
            }
            if (control != null) return
            // focusRequested is set before the call, so an exception still leads finish to abandon
            // focus. A throwing request counts as AUDIOFOCUS_REQUEST_FAILED.
            val focus = runCatching {
                focusRequested = true
                audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }.getOrDefault(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
            // Missing focus only changes the status text; keys delivered to the window still reach
            // handleMediaKey and so handleAndroid.
            if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                standardStatus = "未获得临时音频焦点，仍监听窗口按键"
            }
            // The media-button callback always returns false, so no button action is consumed
            // during learning. The status callback may fire off the main thread, so it posts and
            // rechecks current(). Key events go straight to handleAndroid.
            control = LegacyMediaControl(
                this@LegacySessionService.applicationContext,
                { _ -> false },
                { message ->
                    main.post {
                        if (current()) {
                            // Only the listener's registration-success message counts as ready;
                            // any other message is shown as the fallback to window keys.
                            standardStatus = if (message == "方向盘媒体按键接收已注册") {
                                "Android 按键监听已就绪"
                            } else {
                                "Android 媒体监听不可用，仍可尝试窗口按键"
                            }
                            updateStatus()
                        }
                    }
                },
                this::handleAndroid
            ).also(LegacyMediaControl::activate)
            // Codes from the vehicle media center are tagged with the vendor source on API 29 and
            // later and with "ANDROID" below it. activateVehicleOutputs uses the same rule, so a
            // learned mapping matches the input seen later during dispatch.
            center = LegacyEcarxMediaCenter(
                this@LegacySessionService.applicationContext,
                { code ->
                    received(
                        LegacyWheelInput(
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "ECARX" else "ANDROID",
                            code
                        )
                    )
                },
                { message ->
                    main.post {
                        if (current()) {
                            // Every media center message is kept in the history and scheduled for
                            // the status file. Messages containing a failure marker are written
                            // within about a second.
                            this@LegacySessionService.record("方控学习：$message")
                            this@LegacySessionService.persistReportSoon(message)
                            // Takes the token after "stage=" up to the next space. For example,
                            // "ok stage=request_accepted id=3" yields request_accepted. A message
                            // without "stage=" yields its own first word, which falls through to
                            // the generic unavailable text.
                            val stage = message.substringAfter("stage=").substringBefore(' ')
                            carStatus = when (stage) {
                                "registered" -> "车机媒体接口已注册，正在申请按键通道"
                                "request_accepted" -> "车机媒体按键通道已就绪"
                                "request_rejected" -> "车机未交出按键通道；请尝试 Android 按键"
                                "connecting" -> "正在连接车机媒体接口"
                                "disconnected" -> "车机媒体接口未就绪，可能未授权或服务不可用；此通道尚不能学习"
                                else -> "车机媒体接口不可用；可尝试 Android 按键"
                            }
                            updateStatus()
                        }
                    }
                }
            ).also { createdCenter ->
                createdCenter.activate()
                // The channel request is sent right after activate. Its outcome comes back only as
                // stage messages through the reporter above.
                createdCenter.requestControlForLearning()
            }
            // Shows the initial "preparing" texts at once, before any asynchronous channel
            // callback has arrived.
            updateStatus()
        }

        /**
         * Synchronized because it can be entered from the listener's key callback and from
         * handleMediaKey or handleVehicleAndroidKey on main, and tracker is not thread-safe. It
         * returns true for every assignable key while the run is current, even when the tracker
         * yields no input for that event, so such keys are consumed instead of driving anything
         * else.
         */
        @Synchronized
        fun handleAndroid(event: KeyEvent): Boolean {
            val key = LegacyWheelInput("ANDROID", event.keyCode)
            if (!current() || !LegacyWheelMappings.isAssignable(key)) return false
            tracker.onKeyEvent(key.source, event, true)?.let(::received)
            return true
        }

        /**
         * Exceptions thrown by the UI status callback are swallowed so they cannot break the
         * channel callbacks that call this.
         */
        private fun updateStatus() {
            if (!current()) return
            runCatching { status("$standardStatus；$carStatus") }
        }

        /**
         * Drops keys that cannot be mapped. It then re-checks current() on main, so the UI input
         * callback never runs for a finished or replaced run.
         */
        fun received(value: LegacyWheelInput) {
            if (!LegacyWheelMappings.isAssignable(value)) return
            main.post {
                if (current()) runCatching { input(value) }
            }
        }

        /**
         * Callable from any thread. finish always runs on main with resume=true, so closing from
         * the UI may restart automatic connection.
         */
        override fun close() {
            if (Looper.myLooper() === Looper.getMainLooper()) finish(resume = true)
            else main.post { finish(resume = true) }
        }

        /**
         * Idempotent through finished. It releases the run's own channels and focus first, and
         * then, only if this run is still installed, restores the service. A connected run bumps
         * wheelInputEpoch so wheel inputs posted before now are discarded, and clears dispatcher
         * state only if the same owner and generation still own the outputs. An idle run either
         * resumes automatic connection or stops the service.
         */
        fun finish(resume: Boolean) {
            if (finished) return
            finished = true
            main.removeCallbacks(start)
            synchronized(this) { tracker.clear() }
            runCatching { control?.close() }
            control = null
            runCatching { center?.close() }
            center = null
            if (focusRequested) runCatching { audio.abandonAudioFocus(focusListener) }
            if (wheelLearning !== this) return
            wheelLearning = null
            if (connected) {
                // Any handleVehicleWheelInput post captured with the old epoch now fails its epoch
                // check on main.
                wheelInputEpoch += 1L
                if (vehicleOutputOwner === borrowedOwner && generation == borrowedGeneration) {
                    wheelDispatcher?.resetPendingInputs()
                }
            } else if (!resume || destroyed || active || !resumeAutomatic) {
                // Stops the service only when nothing else keeps it alive. If closing is still
                // set, finishStopGate stops it later, because wheelLearning is already null here.
                if (!destroyed && !automatic && !closing) {
                    stopForeground(true)
                    stopSelf()
                }
            } else {
                // Resume path: the run started while automatic was on, and nothing else took over
                // meanwhile. The poll restarts after 500 ms.
                automatic = true
                showNotification()
                scheduleCheck(500L)
            }
        }
    }

    /**
     * ACTION_PREPARE and EXTRA_SELECTED_PHONE are the intent contract read by onStartCommand.
     * "connect" and a null restart intent are also accepted there.
     */
    companion object {
        const val ACTION_PREPARE = "com.evvelin.xcertplay.legacy.PREPARE"
        const val EXTRA_SELECTED_PHONE = "com.evvelin.xcertplay.legacy.SELECTED_PHONE"

        /**
         * The hotspot state broadcast is not a public SDK constant, so its action string is
         * spelled out. Its "wifi_state" extra is read in bluetoothEvents.
         */
        private const val ACTION_WIFI_AP_STATE_CHANGED =
            "android.net.wifi.WIFI_AP_STATE_CHANGED"
        /**
         * A wireless attempt with no rendered frame is restarted 90 s after
         * armWirelessStartupWatchdog, subject to the surface grace below.
         */
        private const val WIRELESS_STARTUP_TIMEOUT_MILLIS = 90_000L
        /**
         * Once a session is active and a surface exists, the first frame still gets 30 s counted
         * from when the surface became ready.
         */
        private const val FIRST_FRAME_SURFACE_GRACE_MILLIS = 30_000L

        /**
         * persistReportSoon treats an event as urgent if it contains any of these markers,
         * ignoring case, and writes the status file within 1 s instead of 5 s.
         */
        private val REPORT_URGENT_MARKERS = listOf(
            "failed", "failure", "error", "exception", "unavailable", "rejected",
            "disconnected", "失败", "不可用"
        )
        /**
         * Six colon-separated hex pairs in any case. requestExplicitPhone requires a whole-string
         * match, and redact masks every occurrence.
         */
        private val ADDRESS_PATTERN = Regex(
            "(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}"
        )
        /**
         * Matches a PEM-style armored block lazily across lines, so two blocks are masked
         * separately rather than as one span.
         */
        private val CREDENTIAL_PATTERN = Regex(
            "-----BEGIN [\\s\\S]*?-----END [^-]+-----"
        )
        /**
         * Masks any run of 32 or more base64 or URL-safe characters. redact applies it after the
         * address and block patterns.
         */
        private val LONG_DATA_PATTERN = Regex(
            "[A-Za-z0-9+/=_-]{32,}"
        )
        /**
         * A phone seen in a connect or bond broadcast stays preferred for 30 s. currentPhoneEvent
         * expires it lazily.
         */
        private const val PHONE_EVENT_TTL_MILLIS = 30_000L
    }

    private val binder = LocalBinder()
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread serializes radio preparation, phone scans, session setup, controller teardown and
     * status-file writes, so they run in submission order.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * A separate thread for microphone switching, so enabling capture is not queued behind a
     * controller close that can wait up to 8 s.
     */
    private val microphoneWorker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Runs on microphoneWorker with the revision of the request. It returns whether the sink
     * accepted the change; a false result or an exception is treated as failure.
     */
    internal var applyMicrophoneCapture: (AndroidMediaSink, Boolean, Long) -> Boolean =
        { output, enabled, revision ->
            output.setMicrophoneCaptureEnabled(enabled, revision)
        }
    /**
     * Lazy because the storage cannot be built before the service has a context.
     */
    private val settings by lazy {
        LegacyStorage(this).settings
    }
    /**
     * Called on the worker. It readies Bluetooth first, then the hotspot, and passes the hotspot
     * step a loader for any manual hotspot settings. Both steps get the status reporter and the
     * cancellation check. The returned configuration's ssid and password are persisted, and
     * startSession reads them back.
     */
    internal var prepareWirelessRadios: (
        (String) -> Unit,
        () -> Boolean
    ) -> LegacyHotspotController.Configuration = { status, isCancelled ->
        LegacyBluetoothController.ensureReady(
            applicationContext,
            status,
            isCancelled
        )
        LegacyHotspotController.ensureReady(
            applicationContext,
            status,
            isCancelled
        ) {
            LegacyManualHotspotSettings.load(applicationContext)
        }
    }
    /**
     * Both radios must be ready. A hotspot state of null (unknown) counts as not ready because of
     * the == true comparison.
     */
    internal var wirelessRadiosReady: () -> Boolean = {
        LegacyBluetoothController.isReady(applicationContext) &&
            CarHotspotStatus.isEnabled(this) == true
    }
    /**
     * Receives the stored preferred phone and the recent event address. Its selection decides
     * whether checkPhone starts a session or only shows an explanation.
     */
    internal var scanPhones: (String?, String?) -> LegacyPhoneSelector.Selection =
        { preferred, eventAddress ->
            LegacyPhoneSelector.scan(applicationContext, preferred, eventAddress)
        }
    /**
     * Matches the bonded list ignoring case. With no default adapter the result is false. Callers
     * run it inside runCatching on the worker.
     */
    internal var isPairedPhone: (String) -> Boolean = { candidate ->
        BluetoothAdapter.getDefaultAdapter()
            ?.bondedDevices
            ?.any { it.address.equals(candidate, ignoreCase = true) } == true
    }
    /**
     * Defaults to startSession. checkPhone calls it for both wireless selections and wired
     * attempts.
     */
    internal var startPhoneSession: (String, String) -> Unit = this::startSession
    /**
     * elapsedRealtime before which session attempts wait after failures. stopSession with retry
     * sets it from failures.
     */
    private var retryAt = 0L
    private var failures = 0
    /**
     * Backoff state for radio preparation, managed by retryWirelessPreparation and reset by a
     * successful prepare or by onStartCommand.
     */
    private var radioFailures = 0
    private var radioRetryAt = 0L
    /**
     * Address from the latest connect or bond broadcast, kept until eventPhoneExpiresAt or a
     * matching disconnect.
     */
    private var eventPhone: String? = null
    private var eventPhoneExpiresAt = 0L
    /**
     * Master switch for the poll loop. scheduleCheck posts nothing while it is false, and
     * stopSession without retry clears it.
     */
    private var automatic = false
    /**
     * Set while radio preparation or a session attempt is in flight. It blocks new preparation and
     * makes checkPhone only look for a replacement phone.
     */
    var busy = false
        private set
    @Volatile
    internal var wired = false
        private set
    internal var hotspot: LegacyHotspotController.Configuration? = null
        private set
    /**
     * Incremented by prepareConnection, startSession and stopSession. Every asynchronous step
     * captures it and throws away its result if it changed. Volatile because worker threads
     * compare it.
     */
    @Volatile
    private var generation = 0
    /**
     * True while a checkPhone scan is pending on the worker. It blocks prepareConnection and a
     * second scan.
     */
    private var scanning = false
    /**
     * A user-chosen phone that the next checkPhone uses directly instead of scanning. It is
     * dropped once a session starts or the phone is no longer bonded.
     */
    private var explicitPhone: String? = null
    /**
     * Identity token for the in-flight pairing check in requestExplicitPhone. Replacing or
     * clearing it makes the older result return early. While it is set, checkPhone does nothing.
     */
    private var explicitPhoneValidation: Any? = null
    /**
     * Identity token for the in-flight replacement scan in validateReplacementPhone, used the same
     * way.
     */
    private var phoneValidation: Any? = null
    /**
     * Phone of the current wireless attempt, set when the watchdog is armed.
     * validateReplacementPhone compares new events against it.
     */
    private var wirelessAttemptPhone: String? = null
    /**
     * Bumped whenever eventPhone changes. Scans capture it to notice broadcasts that arrived while
     * they ran.
     */
    private var phoneEventVersion = 0L
    /**
     * Makes finishStopGate poll at once instead of after 5 s. It is set after stopSession calls
     * because stopSession resets it.
     */
    private var rescanImmediatelyAfterClose = false
    /**
     * True from the middle of stopSession until finishStopGate runs on main after the old
     * controller and sink are closed. Most start paths refuse to run while it is set.
     */
    var closing = false
        private set
    @Volatile
    var active = false
        private set
    @Volatile
    private var sink: AndroidMediaSink? = null
    @Volatile
    private var activeSession: AirPlaySession? = null
    @Volatile
    var controller: CarPlayController? = null
        private set
    /**
     * Created once and reused by every session's native discovery recovery and ready callbacks.
     */
    private var discoveryCompatibility: LegacyEsDiscoveryCompatibility? = null
    /**
     * Set by discovery recovery when it reports a port conflict, and cleared when native discovery
     * becomes ready or a wired session starts.
     */
    var discoveryPortConflict = false
        private set
    /**
     * The pending watchdog runnable. The watchdog compares itself with this field, so a cancelled
     * or replaced watchdog stops on its own.
     */
    private var wirelessStartupWatchdog: Runnable? = null
    /**
     * The session that owns the main screen; only its frames can activate vehicle outputs.
     */
    private var mainScreenOwner: AirPlaySession? = null
    /**
     * A session whose main-screen frame rendered before it became activeSession.
     * handleSessionActive replays that frame.
     */
    private var pendingMainFrame: AirPlaySession? = null
    private var mediaAudioActive = false
    private var mainScreenActive = false
    private var videoFrameSeen = false
    val hasVideoFrame: Boolean
        get() = videoFrameSeen
    val waitingAutomatically: Boolean
        get() = automatic
    /**
     * Bumped by every microphone request and by stopSession. Sink operations and worker results
     * carry the revision, so only the newest request is applied.
     */
    @Volatile
    private var microphoneRevision = 0L
    /**
     * True while a microphone change is waiting for the worker's result on a live sink.
     */
    var microphoneChangePending = false
        private set
    var microphoneCaptureError: String? = null
        private set
    /**
     * Set when the first frame of the current attempt renders. It stops the watchdog and keeps the
     * surface setter from restarting the grace timer.
     */
    private var wirelessStartupFrameSeen = false
    private var firstFrameSurfaceReadyAt = 0L
    @Volatile
    private var vehicleOutputOwner: Any? = null
    private var mediaControl: LegacyMediaControl? = null
    private var mediaCenter: LegacyEcarxMediaCenter? = null
    private var navigationBridge: LegacyLynkNavigationBridge? = null
    private var wheelDispatcher: LegacyWheelDispatcher? = null
    @Volatile
    private var wheelLearning: WheelLearning? = null
    /**
     * Bumped when learning starts or a connected learning run ends. Wheel inputs posted under an
     * older epoch are discarded.
     */
    @Volatile
    private var wheelInputEpoch = 0L
    /**
     * Last snapshot sent to the vehicle. publishVehicleMetadata diffs against it, and null forces
     * a full publish.
     */
    private var publishedMetadata: CarPlayMetadataSnapshot? = null
    private val vehicleMediaDiagnostics = LegacyVehicleMediaDiagnostics()
    /**
     * Stream that learned volume keys adjust. The sink reports changes, and stopSession resets it
     * to music.
     */
    var audioVolumeControlStream = AudioManager.STREAM_MUSIC
        private set
    @Volatile
    private var destroyed = false
    /**
     * Fallback video size, replaced in onCreate by the display plan and adjustable by
     * setDisplaySize before a controller exists.
     */
    private var videoWidth = 1920
    private var videoHeight = 1080
    /**
     * Setting the same surface again does nothing. A new surface resets videoFrameSeen and
     * pendingMainFrame, so the next frame rendered on it goes through handleVideoFrameRendered
     * again. Before the first startup frame, a non-null surface also restarts the watchdog's 30 s
     * grace. During a live main-screen session the status changes to "waiting for picture";
     * otherwise only the listener is notified.
     */
    @Volatile
    var surface: Surface? = null
        set(next) {
            if (field === next) return
            field = next
            if (next != null && !wirelessStartupFrameSeen) {
                firstFrameSurfaceReadyAt = SystemClock.elapsedRealtime()
            }
            videoFrameSeen = false
            pendingMainFrame = null
            sink?.setSurface(next)
            val restoring = "CarPlay 会话保持连接，等待画面恢复"
            if (active && mainScreenActive && status != restoring) {
                update(restoring)
            }
            else {
                listener?.invoke()
            }
        }
    /**
     * UI refresh callback, always invoked on main after visible state changes; cleared in
     * onDestroy.
     */
    var listener: (() -> Unit)? = null
    /**
     * Cleared in onDestroy along with listener.
     */
    var onHostUi: (() -> Unit)? = null
    /**
     * Current user-visible status. It only changes through update, which also records it and
     * writes the status file.
     */
    var status = "打开后自动准备热点和蓝牙"
        private set
    /**
     * Capability summary built in startSession. updateMicrophoneCapability later rewrites only its
     * microphone part.
     */
    var capabilities = "尚未检测解码器"
        private set

    /**
     * uptimeMillis due time of the pending persistReportTask, or null when none is pending. It
     * lets persistReportSoon move a write earlier but never later.
     */
    private var reportAt: Long? = null
    /**
     * Bounded log of redacted messages, at most 200 entries, that is appended to every report.
     */
    private val history = ArrayDeque<String>()
    /**
     * The snapshot is built on main, where history and the state fields are owned, and only the
     * file write runs on the worker. Each write replaces the whole file.
     */
    private val persistReportTask = Runnable {
        reportAt = null
        val snapshot = report()
        if (!worker.isShutdown) {
            worker.execute {
                runCatching {
                    File(filesDir, "legacy-session-status.txt").writeText(snapshot)
                }
            }
        }
    }
    /**
     * The single poll runnable. scheduleCheck always removes it before posting, so at most one
     * check is pending.
     */
    private val poll = Runnable { checkPhone() }
    /**
     * Handles system broadcasts only in wireless automatic mode. Every handled broadcast ends by
     * scheduling a check 1 s later, so bursts of events collapse into one check.
     */
    private val bluetoothEvents = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!automatic || wired) {
                return
            }
            if (intent.action == ACTION_WIFI_AP_STATE_CHANGED) {
                // The state codes are explained by the comment below. Both drop the cached
                // hotspot, and a running or starting session restarts with retry so automatic mode
                // survives.
                when (intent.getIntExtra("wifi_state", -1)) {
                    // 11：热点已关闭；14：热点开启失败
                    11,
                    14 -> {
                        hotspot = null
                        if (controller != null || active) {
                            update("车机热点已关闭，正在恢复无线连接")
                            stopSession(true, retry = true)
                        }
                    }
                }
                // Any hotspot state change is followed by a check, which prepares radios again
                // when hotspot is null.
                scheduleCheck(1_000L)
                return
            }
            val device = intent.getParcelableExtra<BluetoothDevice>(
                BluetoothDevice.EXTRA_DEVICE
            )
            // Connect events and completed bonds mark the phone as recently seen. Other bond state
            // changes only lead to the delayed check.
            if (intent.action == BluetoothDevice.ACTION_ACL_CONNECTED
                || (intent.action == BluetoothDevice.ACTION_BOND_STATE_CHANGED &&
                    intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE,
                        -1
                    ) == BluetoothDevice.BOND_BONDED)
            ) {
                // Reading the device address can throw SecurityException without Bluetooth
                // permission; the user is told and the event is ignored.
                val address = try {
                    device?.address
                } catch (_: SecurityException) {
                    update("请允许应用使用蓝牙，再配对 iPhone")
                    null
                }
                // Remembers the phone for 30 s and clears the session retry delay, so the next
                // check can start at once. If an attempt for another phone is starting,
                // validateReplacementPhone may switch to this one.
                if (address != null) {
                    eventPhone = address
                    eventPhoneExpiresAt = SystemClock.elapsedRealtime() + PHONE_EVENT_TTL_MILLIS
                    phoneEventVersion += 1L
                    retryAt = 0L
                    validateReplacementPhone()
                }
            } else if (intent.action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
                val address = try {
                    device?.address
                } catch (_: SecurityException) {
                    null
                }
                // Only a disconnect of the remembered phone clears it. A disconnect of any other
                // device still schedules a check.
                if (address != null && address == eventPhone) clearPhoneEvent()
            }
            // Adapter state changes reach only this line, so they simply trigger a check.
            scheduleCheck(1_000L)
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Reads the wired choice and plans the default video size from the display and any stored
     * width and height. It registers for Bluetooth connection, bond and adapter changes and for
     * hotspot state.
     */
    override fun onCreate() {
        super.onCreate()
        val storage = LegacyStorage(this).settings
        wired = storage.getBoolean("wired", false)
        val display = (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay
        val primary = LegacyDisplayProfile.plan(
            display,
            storage.getInt("videoWidth", 0),
            storage.getInt("videoHeight", 0)
        ).primary
        videoWidth = primary.width
        videoHeight = primary.height
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(ACTION_WIFI_AP_STATE_CHANGED)
        }
        // Android 13 and later require an explicit export flag; exported lets broadcasts sent from
        // other processes, such as the system's, reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bluetoothEvents, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(bluetoothEvents, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // While a learning run exists, start commands are ignored so they cannot restart
        // connection underneath it.
        if (wheelLearning != null) return START_NOT_STICKY
        // Accepted starts are the prepare action, the "connect" action, or a restart with a null
        // intent when autoConnect is on (true by default).
        if (
            intent?.action == ACTION_PREPARE ||
            intent?.action == "connect" ||
            (intent == null && LegacyStorage(this).settings.getBoolean("autoConnect", true))
        ) {
            // Has an effect only while no controller exists; see setDisplaySize.
            setDisplaySize(
                intent?.getIntExtra("width", videoWidth) ?: videoWidth,
                intent?.getIntExtra("height", videoHeight) ?: videoHeight
            )
            val selectedWired = LegacyStorage(this)
                .settings
                .getBoolean("wired", false)
            // A changed wired setting stops everything without retry and forgets the hotspot and
            // retry delay, so the loop restarts in the new mode.
            if (selectedWired != wired) {
                stopSession(true)
                wired = selectedWired
                hotspot = null
                retryAt = 0L
            }
            // A manual hotspot change drops the cached configuration, so the next check prepares
            // the radios again with the new settings. It is skipped while a session is active or
            // closing.
            if (
                intent?.getBooleanExtra("manualHotspotChanged", false) == true &&
                !wired && !active && !closing
            ) {
                stopSession(true)
                hotspot = null
                retryAt = 0L
            }
            // Set after the possible stopSession calls above, because a stop without retry clears
            // automatic.
            automatic = true
            showNotification()
            // An explicit start clears the radio backoff, so preparation is not held back by
            // earlier failures.
            radioFailures = 0
            radioRetryAt = 0L
            // A phone selection is honoured only in wireless mode; in wired mode the extra is
            // ignored.
            if (
                intent?.hasExtra(EXTRA_SELECTED_PHONE) == true &&
                !wired
            ) {
                requestExplicitPhone(
                    intent?.getStringExtra(EXTRA_SELECTED_PHONE)
                )
            } else if (!busy && !closing && explicitPhoneValidation == null) {
                retryAt = 0L
                scheduleCheck(0L)
            }
        }
        // Sticky only in automatic mode, so a restart by the system arrives with a null intent and
        // is accepted through the autoConnect branch.
        return if (automatic) START_STICKY else START_NOT_STICKY
    }

    /**
     * Runs on main and does nothing while another step, a learning run or a stop is in progress.
     * Raising generation invalidates any older scan or prepare. The radio work runs on the worker,
     * and its result is applied on main only if the generation, automatic and destroyed flags are
     * unchanged.
     */
    private fun prepareConnection() {
        if (!automatic || wired || destroyed || busy || closing || scanning ||
            wheelLearning != null
        ) {
            return
        }
        main.removeCallbacks(poll)
        busy = true
        hotspot = null
        val expectedGeneration = ++generation
        update("正在自动准备车机蓝牙和热点…")
        worker.execute {
            // The task may already be stale if a stop or another attempt ran while it waited in
            // the worker queue.
            if (generation != expectedGeneration) return@execute
            try {
                // The cancellation check lets long radio steps stop once the generation has moved
                // on.
                val configuration = prepareWirelessRadios(
                    { message ->
                        main.post {
                            if (generation == expectedGeneration && automatic && !destroyed) {
                                update(message)
                            }
                        }
                    },
                    { generation != expectedGeneration }
                )
                if (generation != expectedGeneration) return@execute
                // The hotspot credentials are saved before publishing; startSession reads them
                // back from these settings keys.
                val storage = LegacyStorage(this).settings
                storage.edit()
                    .putString("ssid", configuration.ssid)
                    .putString("password", configuration.password)
                    .apply()
                main.post {
                    // Success clears the radio backoff and polls immediately, so a phone can be
                    // picked at once.
                    if (generation == expectedGeneration && automatic && !destroyed) {
                        hotspot = configuration
                        busy = false
                        radioFailures = 0
                        radioRetryAt = 0L
                        update("热点和蓝牙已就绪，请在 iPhone 上配对车机蓝牙")
                        scheduleCheck(0L)
                    }
                }
            } catch (error: Exception) {
                // Failures go through the backoff on main, and only while this attempt is still
                // current.
                main.post {
                    if (generation == expectedGeneration && automatic && !destroyed) {
                        retryWirelessPreparation(error)
                    }
                }
            }
        }
    }

    /**
     * Replaces any pending check. Nothing is posted while automatic is off, the service is
     * destroyed or a learning run holds the keys.
     */
    private fun scheduleCheck(delay: Long) {
        main.removeCallbacks(poll)
        if (automatic && !destroyed && wheelLearning == null) {
            main.postDelayed(poll, delay)
        }
    }

    /**
     * Exponential backoff over at most four steps, capped at 30 s: failures 1, 2, 3 and 4 give 5
     * s, 10 s, 20 s and 40 s capped to 30 s. Later failures stay at 30 s because the counter stops
     * at 4.
     */
    private fun retryWirelessPreparation(error: Exception) {
        busy = false
        hotspot = null
        radioFailures = (radioFailures + 1).coerceAtMost(4)
        val delay = (5_000L * (1 shl (radioFailures - 1))).coerceAtMost(30_000L)
        radioRetryAt = SystemClock.elapsedRealtime() + delay
        update(
            "蓝牙或热点暂未就绪，${delay / 1_000L} 秒后自动重试：" +
                (error.message ?: error::class.java.simpleName)
        )
        scheduleCheck(delay)
    }

    /**
     * One step of the automatic loop on main. It either keeps waiting, starts a wired session, or
     * runs a scan on the worker. The scan result then prepares radios, starts a session or shows
     * why it is waiting.
     */
    private fun checkPhone() {
        if (!automatic || destroyed || wheelLearning != null) return
        if (explicitPhoneValidation != null) return
        // While another step is running, the check only looks for a replacement phone and comes
        // back in 5 s.
        if (busy || closing || scanning) {
            validateReplacementPhone()
            scheduleCheck(5_000L)
            return
        }
        // Wired mode never scans. After the retry delay it starts a USB session with an empty
        // address.
        if (wired) {
            if (SystemClock.elapsedRealtime() < retryAt) {
                scheduleCheck(5_000L)
                return
            }
            startPhoneSession("", "USB iPhone")
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Radio backoff is honoured first; the poll sleeps exactly until radioRetryAt.
        if (now < radioRetryAt) {
            scheduleCheck(radioRetryAt - now)
            return
        }
        // These values are captured for the worker. After the scan, main compares them with the
        // live fields to detect changes made during the scan.
        val expectedGeneration = generation
        val eventAddress = currentPhoneEvent()
        val expectedEventVersion = phoneEventVersion
        val expectedHotspot = hotspot
        val expectedRetry = retryAt
        val expectedExplicit = explicitPhone
        // Blocks prepareConnection and other scans until the result is handled or stopSession
        // clears it.
        scanning = true
        worker.execute {
            if (generation != expectedGeneration) return@execute
            var hotspotStillReady = false
            val result = runCatching {
                // Assigned inside runCatching. If the readiness query throws, it stays false and
                // the exception is reported through the backoff path below.
                hotspotStillReady =
                    expectedHotspot != null && wirelessRadiosReady()
                // A null selection means "wait": radios not ready or still inside the session
                // retry delay.
                if (!hotspotStillReady || SystemClock.elapsedRealtime() < expectedRetry) {
                    null
                } else if (expectedExplicit != null) {
                    // An explicit phone skips scanning but must still be bonded. Its stored name
                    // is used only when one exists.
                    if (isPairedPhone(expectedExplicit)) {
                        LegacyPhoneSelector.Selection(
                            address = expectedExplicit,
                            name = settings.getString("phoneName", null) ?: "iPhone",
                            explanation = "",
                            reason = LegacyPhoneSelector.Reason.PREFERRED_BONDED
                        )
                    } else {
                        LegacyPhoneSelector.Selection(
                            address = null,
                            name = null,
                            explanation = "所选手机已不在配对列表，请重新选择",
                            reason = LegacyPhoneSelector.Reason.WAITING
                        )
                    }
                } else {
                    scanPhones(settings.getString("phone", null), eventAddress)
                }
            }
            main.post {
                // A superseded scan leaves scanning untouched; the stop or new attempt that
                // superseded it owns that flag.
                if (generation != expectedGeneration || !automatic || destroyed) return@post
                scanning = false
                // A phone selection that started during the scan takes priority, and its own
                // handler will reschedule.
                if (explicitPhoneValidation != null) return@post
                // A Bluetooth event that arrived during the scan makes this result stale, so the
                // scan is run again at once with the newer event.
                if (phoneEventVersion != expectedEventVersion ||
                    currentPhoneEvent() != eventAddress
                ) {
                    scheduleCheck(0L)
                    return@post
                }
                // A scan exception is handled like a radio preparation failure, so it gets the
                // same backoff and status text.
                val failure = result.exceptionOrNull()
                if (failure != null) {
                    retryWirelessPreparation(
                        failure as? Exception
                            ?: IllegalStateException("无法读取无线状态")
                    )
                    return@post
                }
                val selection = result.getOrNull()
                // Radios no longer ready, or the hotspot replaced during the scan, sends the loop
                // back to radio preparation.
                if (!hotspotStillReady || hotspot !== expectedHotspot) {
                    hotspot = null
                    prepareConnection()
                } else if (selection == null) {
                    scheduleCheck(5_000L)
                } else if (selection.address != null) {
                    clearPhoneEvent()
                    explicitPhone = null
                    startPhoneSession(selection.address, selection.name ?: "iPhone")
                } else {
                    // An explicit phone that is no longer bonded is forgotten, unless a newer
                    // choice replaced it, so the next round scans normally.
                    if (expectedExplicit != null && explicitPhone == expectedExplicit) {
                        explicitPhone = null
                    }
                    update(selection.explanation)
                    scheduleCheck(5_000L)
                }
            }
        }
    }

    /**
     * Bumps the event version, so scans that captured the old event see the change.
     */
    private fun clearPhoneEvent() {
        eventPhone = null
        eventPhoneExpiresAt = 0L
        phoneEventVersion += 1L
    }

    /**
     * Expiry is lazy. Reading an expired event clears it and bumps phoneEventVersion, which can
     * make an in-flight scan result stale.
     */
    private fun currentPhoneEvent(): String? {
        if (eventPhone != null && SystemClock.elapsedRealtime() >= eventPhoneExpiresAt) {
            clearPhoneEvent()
        }
        return eventPhone
    }

    /**
     * Normalises the address before validating it; for example " aa:bb:cc:dd:ee:ff " becomes
     * "AA:BB:CC:DD:EE:FF". An invalid address only updates the status and polls again. A valid one
     * installs a fresh token and cancels the poll until the pairing check returns.
     */
    private fun requestExplicitPhone(rawAddress: String?) {
        explicitPhoneValidation = null
        val address = rawAddress?.trim()?.uppercase(Locale.US)
        if (address == null || !address.matches(ADDRESS_PATTERN)) {
            update("所选手机地址无效，请重新选择")
            scheduleCheck(if (busy || closing) 5_000L else 0L)
            return
        }
        val validation = Any()
        explicitPhoneValidation = validation
        main.removeCallbacks(poll)
        worker.execute {
            // The bonded check runs on the worker. An exception, such as a missing Bluetooth
            // permission, counts as not paired.
            val paired = runCatching { isPairedPhone(address) }.getOrDefault(false)
            main.post {
                // A newer selection or a stopSession that cleared the token makes this result
                // obsolete.
                if (explicitPhoneValidation !== validation) return@post
                explicitPhoneValidation = null
                if (!automatic || wired || destroyed || wheelLearning != null) return@post
                if (!paired) {
                    update("所选手机未配对或蓝牙读取未获允许，请重新选择")
                    scheduleCheck(if (busy || closing) 5_000L else 0L)
                    return@post
                }
                // The stored display name is kept only if it belongs to the same address;
                // otherwise a generic name is saved.
                val storedName = settings.getString("phoneName", null)
                val name = if (
                    storedName != null &&
                    settings.getString("phone", null).equals(address, ignoreCase = true)
                ) {
                    storedName
                } else {
                    "iPhone"
                }
                settings.edit()
                    .putString("phone", address)
                    .putString("phoneName", name)
                    .apply()
                clearPhoneEvent()
                // If the attempt in flight is already for this phone, the session is left running
                // and only the poll continues.
                if (busy && !closing && wirelessAttemptPhone == address) {
                    scheduleCheck(5_000L)
                    return@post
                }
                update("正在切换到所选 iPhone")
                // The stop comes first because it raises failures and retryAt and resets
                // rescanImmediatelyAfterClose; the lines after it undo those effects, so the
                // switch is neither delayed nor left without a rescan.
                stopSession(keepStatus = true, retry = true)
                explicitPhone = address
                failures = 0
                retryAt = 0L
                radioRetryAt = 0L
                rescanImmediatelyAfterClose = true
            }
        }
    }

    /**
     * While a wireless attempt is still starting (busy, not active), a fresh event for a different
     * phone is scanned with that phone as the event address. Only when the selector picks exactly
     * that phone for the event reason is the current attempt abandoned.
     */
    private fun validateReplacementPhone() {
        if (!automatic || wired || destroyed || closing || !busy || active ||
            phoneValidation != null || explicitPhoneValidation != null || explicitPhone != null
        ) {
            return
        }
        val currentAttempt = wirelessAttemptPhone ?: return
        // An event for the phone already being attempted, or no event at all, needs no validation.
        val candidate = currentPhoneEvent()?.takeIf { it != currentAttempt } ?: return
        val expectedGeneration = generation
        val expectedEventVersion = phoneEventVersion
        val validation = Any()
        phoneValidation = validation
        worker.execute {
            if (generation != expectedGeneration) return@execute
            val result = runCatching {
                scanPhones(null, candidate)
            }
            main.post {
                if (phoneValidation !== validation) return@post
                phoneValidation = null
                // Any change in the attempt, the mode or a pending phone choice since the scan
                // started discards the result.
                if (generation != expectedGeneration || !automatic || wired || destroyed ||
                    closing || !busy || active ||
                    explicitPhoneValidation != null || explicitPhone != null ||
                    wirelessAttemptPhone != currentAttempt
                ) {
                    return@post
                }
                // The event changed during the scan, so validation runs again for the newest
                // event.
                if (phoneEventVersion != expectedEventVersion ||
                    currentPhoneEvent() != candidate
                ) {
                    validateReplacementPhone()
                    return@post
                }
                val selection = result.getOrNull()
                if (
                    selection != null &&
                    selection.address == candidate &&
                    selection.reason == LegacyPhoneSelector.Reason.EVENT_PHONE
                ) {
                    update("发现另一台已连接的 iPhone，正在重新建立连接")
                    // The same ordering as in requestExplicitPhone: the stop's retry delay is
                    // cleared again afterwards, and the immediate rescan flag is set after the
                    // stop.
                    stopSession(keepStatus = true, retry = true)
                    failures = 0
                    retryAt = 0L
                    rescanImmediatelyAfterClose = true
                }
            }
        }
    }

    /**
     * Records the attempt's phone and starts the first-frame timing for every attempt. Only
     * wireless attempts get a watchdog. After 90 s with no session it restarts. With a session but
     * no surface it rechecks every 5 s. With a surface it waits until 30 s after the surface
     * became ready. Example: surface ready at 75 s, check at 90 s, so 15 s remain and it reposts;
     * with no frame by 105 s the attempt restarts with retry.
     */
    internal fun armWirelessStartupWatchdog(phone: String, expectedGeneration: Int) {
        cancelWirelessStartupWatchdog()
        wirelessAttemptPhone = phone
        wirelessStartupFrameSeen = false
        firstFrameSurfaceReadyAt = SystemClock.elapsedRealtime()
        if (wired) return
        val watchdog = object : Runnable {
            override fun run() {
                // A replaced or cancelled watchdog, or any change of attempt, mode or frame state,
                // ends it silently.
                if (
                    wirelessStartupWatchdog !== this ||
                    generation != expectedGeneration ||
                    !automatic ||
                    wired ||
                    destroyed ||
                    closing ||
                    !busy ||
                    wirelessStartupFrameSeen
                ) {
                    return
                }
                if (active) {
                    if (surface == null) {
                        main.postDelayed(this, 5_000L)
                        return
                    }
                    val elapsed = SystemClock.elapsedRealtime() - firstFrameSurfaceReadyAt
                    val remaining = FIRST_FRAME_SURFACE_GRACE_MILLIS - elapsed
                    if (remaining > 0L) {
                        main.postDelayed(this, remaining)
                        return
                    }
                }
                update(
                    if (active) {
                        "投屏首帧等待超时，正在重新连接"
                    } else {
                        "无线连接等待超时，正在重新连接"
                    }
                )
                stopSession(keepStatus = true, retry = true)
            }
        }
        wirelessStartupWatchdog = watchdog
        main.postDelayed(watchdog, WIRELESS_STARTUP_TIMEOUT_MILLIS)
    }

    private fun cancelWirelessStartupWatchdog() {
        // Removing the runnable and clearing the field together make an already-running check exit
        // through the identity test.
        wirelessStartupWatchdog?.let(main::removeCallbacks)
        wirelessStartupWatchdog = null
    }

    /**
     * Promotes the service to the foreground with an ongoing notification that reopens
     * LegacyActivity. It is called again whenever automatic mode is re-enabled, reusing the same
     * id, so the existing notification is replaced.
     */
    private fun showNotification() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel("connection", "CarPlay 连接", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // FLAG_IMMUTABLE is set from API 23, where the flag exists; FLAG_UPDATE_CURRENT keeps one
        // reusable PendingIntent.
        val activity = PendingIntent.getActivity(
            this, 0, Intent(this, LegacyActivity::class.java),
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0) or
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, "connection")
        else
            @Suppress("DEPRECATION") Notification.Builder(this))
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("点击返回 CarPlay")
            .setOngoing(true)
            .setContentIntent(activity)
            .build()
        startForeground(44, notification)
    }

    /**
     * On main it marks busy, takes a new generation, arms the wireless watchdog and reads
     * settings. On the worker it loads authentication material and checks decoders and Bluetooth.
     * Back on main it builds the sink and controller and starts it. Every stage checks the
     * generation, and any failure goes through stopSession.
     */
    private fun startSession(phone: String, phoneName: String) {
        busy = true
        val expectedGeneration = ++generation
        val useWired = wired
        if (useWired) {
            discoveryPortConflict = false
        } else {
            armWirelessStartupWatchdog(phone, expectedGeneration)
        }
        update("正在检查本地认证和音视频能力…")
        val container = LegacyStorage(this)
        val storage = container.settings
        val hotspotSsid = storage.getString("ssid", "")!!
        val hotspotPassword = storage.getString("password", "")!!
        val frameRate = LegacyVideoSettings.frameRate(storage)
        worker.execute {
            try {
                // Native crypto is installed before authentication material is prepared and the
                // identity and pairings are loaded from the storage container.
                LegacyNativeCrypto.install()
                container.prepareAuthentication()
                val identity = container.identity()
                val pairings = container.pairings()
                val video = LegacyMediaCapabilities.detect()
                // Sessions require an H.264 decoder; without one the attempt fails and is retried
                // with backoff.
                if (!video.avcDecode) throw IllegalStateException("车机未提供 H.264 解码器")
                // Wired sessions skip all Bluetooth checks.
                val deviceBluetooth = if (useWired) {
                    "00:00:00:00:00:00"
                } else {
                    // On API 31 and later a missing BLUETOOTH_CONNECT permission throws
                    // SecurityException. The permission branch below then stops without retry.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        throw SecurityException("请允许蓝牙权限后重新连接")
                    }
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    if (adapter?.isEnabled != true) throw IllegalStateException("请在系统设置中开启蓝牙")
                    // The chosen phone must still be in the bonded list at session start, not just
                    // at scan time.
                    if (adapter.bondedDevices.none { it.address == phone }) {
                        throw IllegalStateException("请先在 iPhone 上配对车机蓝牙")
                    }
                    legacyBluetoothAddress(adapter)
                }
                main.post {
                    // The sink and controller are built only if no stop or new attempt happened
                    // while the worker ran.
                    if (generation != expectedGeneration) return@post
                    try {
                        // A positive stored size overrides the planned size; zero or negative
                        // falls back to videoWidth and videoHeight.
                        val configuredWidth = storage.getInt("videoWidth", videoWidth)
                            .takeIf { it > 0 } ?: videoWidth
                        val configuredHeight = storage.getInt("videoHeight", videoHeight)
                            .takeIf { it > 0 } ?: videoHeight
                        // The microphone starts enabled only if the setting is on and RECORD_AUDIO
                        // is granted at this moment.
                        val microphoneEnabled = storage.getBoolean("microphone", false) &&
                            hasMicrophonePermission()
                        capabilities = "H.264=${video.avcDecode} AAC=${video.aacDecode} " +
                            "Opus收=${video.opusDecode}/发=${video.opusEncode}；" +
                            "麦克风${if (microphoneEnabled) "启用" else "静音"}；" +
                            "${configuredWidth}×$configuredHeight / ${frameRate}fps"
                        // lateinit lets the constructor's callbacks capture the sink being built,
                        // so every handler can compare it with the live sink and ignore events
                        // from an older one.
                        lateinit var createdSink: AndroidMediaSink
                        createdSink =
                            AndroidMediaSink(
                                surface,
                                configuredWidth,
                                configuredHeight,
                                preferSoftwareHevcDecoder = false,
                                context = applicationContext,
                                microphoneCaptureRequestToken = microphoneRevision,
                                mediaVolume = LegacyAudioSettings.read(storage).mediaGain,
                                navigationVolume = LegacyAudioSettings.read(storage).navGain,
                                onScreenStreamActiveChanged = { type, started ->
                                    main.post {
                                        // Main-screen stream events are applied on main and only
                                        // for this generation and this sink.
                                        handleScreenStreamActive(type, started, expectedGeneration, createdSink)
                                    }
                                },
                                onAudioDiagnostic = { description ->
                                    main.post {
                                        if (generation == expectedGeneration) {
                                            record(description)
                                            persistReportSoon(description)
                                        }
                                    }
                                },
                                onMediaAudioChanged = { started ->
                                    main.post {
                                        if (generation == expectedGeneration && !destroyed) {
                                            // Tracks whether media audio is playing. If playback
                                            // starts while vehicle outputs are live, the media
                                            // center is told at once; activateVehicleOutputs
                                            // replays it otherwise.
                                            mediaAudioActive = started
                                            if (started && active && mainScreenActive && vehicleOutputOwner != null) {
                                                mediaCenter?.onMediaPlaybackStarted()
                                            }
                                        }
                                    }
                                },
                                onVolumeControlStreamChanged = { stream ->
                                    main.post {
                                        handleAudioVolumeControlStream(
                                            stream,
                                            expectedGeneration,
                                            createdSink
                                        )
                                    }
                                },
                                onMicrophoneCaptureFailed = { failedRevision ->
                                    main.post {
                                        handleMicrophoneCaptureFailure(
                                            expectedGeneration,
                                            createdSink,
                                            failedRevision
                                        )
                                    }
                                },
                                microphoneCaptureEnabled = microphoneEnabled
                            )
                        // The sink is published before the controller is built, so a constructor
                        // failure leaves it to stopSession to close.
                        sink = createdSink
                        // The discovery compatibility object is created once and shared by later
                        // sessions.
                        val compatibility = discoveryCompatibility
                            ?: LegacyEsDiscoveryCompatibility(applicationContext)
                                .also { discoveryCompatibility = it }
                        // Wired sessions use the wired transport. Wireless sessions use the
                        // manually managed hotspot with the stored credentials, target the chosen
                        // phone over Bluetooth and enable manual P2P.
                        this.controller = CarPlayController(
                            context = applicationContext,
                            config = CarPlayRuntimeConfig(
                                target = MfiTarget.LOCAL,
                                iapIdentification = Iap2IdentificationConfig(
                                    displayName = "DiPlay",
                                    displayDescription = "Lynk-API19",
                                    displayBrandName = "DiPlay",
                                    displaySerialNumber = identity.pairingId,
                                    displayVersion = "0.2.7-legacy1",
                                    displayModelName = "1",
                                    displayMaxPacketSize = 0,
                                    displayLanguageCode = "zh"
                                ),
                                carplayName = "DiPlay-Lynk",
                                hostName = "diplay-lynk",
                                transport = if (useWired) {
                                    CarPlayTransport.WIRED
                                } else {
                                    CarPlayTransport.WIRELESS
                                },
                                wirelessHotspotMode = if (useWired) {
                                    WirelessHotspotMode.WIFI_P2P
                                } else {
                                    WirelessHotspotMode.MANUAL
                                },
                                manualHotspotSsid = hotspotSsid,
                                manualHotspotPassword = hotspotPassword,
                                manualHotspotSecurity = if (hotspotPassword.isEmpty()) {
                                    ManualHotspotSecurity.OPEN
                                } else {
                                    ManualHotspotSecurity.WPA2
                                },
                                bluetoothTargetAddress = if (useWired) null else phone,
                                manualCarplayP2p = !useWired
                            ),
                            airPlayConfig = AirPlayConfig(
                                hostDisplayName = "DiPlay 领克",
                                deviceId = LegacyStorage.deviceId(identity),
                                bluetoothPeerId = deviceBluetooth,
                                firmwareVersion = "950.7.1",
                                display = AirPlayDisplayConfig(
                                    widthPixels = configuredWidth,
                                    heightPixels = configuredHeight,
                                    fps = frameRate
                                ),
                                supportsAudio16ChMessage = false,
                                supportsMicrophone = useWired || video.opusEncode,
                                deviceName = "DiPlay",
                                modelName = "Lynk-API19",
                                deviceClass = "车机",
                                opusPlayback = !useWired && video.opusDecode,
                                opusMicrophone = !useWired && video.opusEncode,
                                lowLatency = false
                            ),
                            identity = identity,
                            trustedPairings = pairings,
                            listener = startSessionListener(
                                expectedGeneration,
                                useWired,
                                createdSink,
                                storage,
                                phone,
                                phoneName
                            ),
                            mediaHandler = CarPlayMediaEngine(
                                createdSink,
                                enableOfficialOpusAudio = useWired || video.opusEncode
                            ),
                            statusListener = { state ->
                                if (generation == expectedGeneration) {
                                    // Status texts from an older generation are ignored. A failure
                                    // or end of control restarts the attempt with retry.
                                    update(statusText(state))
                                    // Once a wireless session is active, the phone's Bluetooth
                                    // audio profiles are handed off on the worker. stillCurrent is
                                    // checked at every step, so the work stops as soon as the
                                    // session changes.
                                    if (!useWired && state == CarPlayStatus.WirelessActive) {
                                        val expectedSession = activeSession
                                        val expectedController = controller
                                        worker.execute {
                                            fun stillCurrent(): Boolean {
                                                return generation == expectedGeneration &&
                                                    active &&
                                                    !wired &&
                                                    expectedSession != null &&
                                                    activeSession === expectedSession &&
                                                    expectedController != null &&
                                                    controller === expectedController
                                            }
                                            // On API 29 the vendor handoff is not called. A fixed
                                            // result reports A2DP as handled and the handoff as a
                                            // whole as not handled, so the generic step below
                                            // still runs with A2DP excluded.
                                            val handoff = if (Build.VERSION.SDK_INT ==
                                                Build.VERSION_CODES.Q
                                            ) {
                                                LegacyVendorBluetoothHandoff.Result(
                                                    hfpHandled = false,
                                                    a2dpHandled = true,
                                                    message =
                                                        "E03 蓝牙音乐交接：使用系统 A2DP 接收通道"
                                                )
                                            } else {
                                                LegacyVendorBluetoothHandoff
                                                    .disconnectAudioProfiles(
                                                    address = phone,
                                                    isCurrent = ::stillCurrent
                                                )
                                            }
                                            main.post {
                                                if (stillCurrent()) {
                                                    record(handoff.message)
                                                    persistReportSoon(handoff.message)
                                                }
                                            }
                                            // Outside API 29, the profile state is read again and
                                            // logged 2 s and 10 s after the handoff.
                                            val followUpDelays = if (
                                                Build.VERSION.SDK_INT ==
                                                Build.VERSION_CODES.Q
                                            ) {
                                                emptyList()
                                            } else {
                                                listOf(2_000L, 10_000L)
                                            }
                                            followUpDelays.forEach { delay ->
                                                main.postDelayed({
                                                    if (
                                                        stillCurrent() &&
                                                        !worker.isShutdown
                                                    ) {
                                                        worker.execute {
                                                            val status =
                                                                LegacyVendorBluetoothHandoff
                                                                    .audioProfilesState(
                                                                    phone,
                                                                    ::stillCurrent
                                                                )
                                                            main.post {
                                                                if (stillCurrent()) {
                                                                    record(status)
                                                                    persistReportSoon(status)
                                                                }
                                                            }
                                                        }
                                                    }
                                                }, delay)
                                            }
                                            // When the vendor handoff did not fully handle the
                                            // phone, the generic disconnect runs. It skips the
                                            // profile pairs the vendor step already handled: A2DP
                                            // with its sink role, and HFP with its client role.
                                            if (
                                                !handoff.handled &&
                                                stillCurrent()
                                            ) {
                                                val skipped = buildSet {
                                                    if (handoff.a2dpHandled) {
                                                        add(
                                                            LegacyBluetoothAudioHandoff
                                                                .Profile.A2DP
                                                        )
                                                        add(
                                                            LegacyBluetoothAudioHandoff
                                                                .Profile.A2DP_SINK
                                                        )
                                                    }
                                                    if (handoff.hfpHandled) {
                                                        add(
                                                            LegacyBluetoothAudioHandoff
                                                                .Profile.HFP
                                                        )
                                                        add(
                                                            LegacyBluetoothAudioHandoff
                                                                .Profile.HFP_CLIENT
                                                        )
                                                    }
                                                }
                                                LegacyBluetoothAudioHandoff
                                                    .disconnectVerifiedPhone(
                                                    context = applicationContext,
                                                    verifiedPhoneAddress = phone,
                                                    isCurrent = ::stillCurrent,
                                                    onDiagnostic = { message ->
                                                        main.post {
                                                            if (stillCurrent()) {
                                                                record(message)
                                                                persistReportSoon(message)
                                                            }
                                                        }
                                                    },
                                                    skipProfiles = skipped
                                                )
                                            }
                                        }
                                    }
                                    if (
                                        state is CarPlayStatus.Failed ||
                                        state == CarPlayStatus.ControlEnded
                                    ) {
                                        // A failure or end of control stops with retry, so
                                        // automatic mode and backoff stay in place.
                                        stopSession(true, true)
                                    }
                                }
                            },
                            storedPairRecords = container::loadPairRecord,
                            savePairRecord = container::savePairRecord,
                            clearPairRecords = container::clearPairRecords,
                            wiredNetworkFactory = { usb, diagnostic, nativeError ->
                                LwipSessionNetwork(usb, diagnostic, nativeError)
                            },
                            nativeDiscoveryRecovery = {
                                val permit: () -> Boolean = {
                                    generation == expectedGeneration &&
                                        !destroyed &&
                                        !active &&
                                        !wired
                                }
                                compatibility.recover(
                                    isCurrent = permit,
                                    onConflict = { conflict ->
                                        main.post {
                                            // Recovery results reach the UI only while this
                                            // wireless attempt is current and no session is
                                            // active.
                                            if (permit()) {
                                                discoveryPortConflict = conflict
                                                listener?.invoke()
                                            }
                                        }
                                    },
                                    onDiagnostic = { recoveryStatus ->
                                        main.post {
                                            if (permit()) {
                                                record(recoveryStatus)
                                                persistReportSoon(recoveryStatus)
                                            }
                                        }
                                    }
                                )
                            },
                            nativeDiscoveryReady = {
                                if (generation == expectedGeneration && !destroyed) {
                                    // markReady runs on the calling thread; the port-conflict flag
                                    // is cleared and the UI refreshed on main.
                                    compatibility.markReady()
                                    main.post {
                                        if (generation == expectedGeneration && !destroyed) {
                                            discoveryPortConflict = false
                                            listener?.invoke()
                                        }
                                    }
                                }
                            }
                        )
                        this.controller!!.setMetadataListener { snapshot ->
                            main.post {
                                // Metadata is forwarded only while vehicle outputs exist for a
                                // live main screen; otherwise the snapshot is dropped.
                                if (
                                    generation == expectedGeneration &&
                                    active &&
                                    mainScreenActive &&
                                    vehicleOutputOwner != null
                                ) {
                                    publishVehicleMetadata(snapshot)
                                }
                            }
                        }
                        // Starts the controller, which reports progress through statusListener and
                        // session events through the listener.
                        this.controller!!.start()
                    } catch (error: Exception) {
                        // An error while building the sink or controller stops with retry;
                        // stopSession closes whatever was already published.
                        update("启动失败：${error.message ?: error::class.java.simpleName}")
                        stopSession(true, true)
                    }
                }
            } catch (_: SecurityException) {
                // A permission error stops without retry, which turns automatic mode off until the
                // user starts it again.
                main.post {
                    if (generation == expectedGeneration) {
                        update("缺少蓝牙或麦克风权限，请在系统设置中授权")
                        stopSession(true)
                    }
                }
            } catch (error: Exception) {
                main.post {
                    if (generation == expectedGeneration) {
                        update("准备失败：${error.message ?: error::class.java.simpleName}")
                        stopSession(true, true)
                    }
                }
            }
        }
    }

    /**
     * Adapts session callbacks from the session's threads onto main. The phone and its name are
     * saved as the preferred phone only when a wireless session is accepted as current.
     */
    private fun startSessionListener(
        expectedGeneration: Int,
        useWired: Boolean,
        output: AndroidMediaSink,
        storage: SharedPreferences,
        phone: String,
        phoneName: String
    ): AirPlaySessionListener = object : AirPlaySessionListener {
        override fun onSessionActive(session: AirPlaySession) {
            main.post {
                if (handleSessionActive(session, expectedGeneration, output) && !useWired) {
                    storage.edit()
                        .putString("phone", phone)
                        .putString("phoneName", phoneName)
                        .apply()
                }
            }
        }

        override fun onVideoFrameRendered(session: AirPlaySession) {
            // Captures the surface at render time, so handleVideoFrameRendered can ignore a frame
            // rendered to a surface that was since replaced.
            val renderedSurface = surface
            main.post {
                handleVideoFrameRendered(session, expectedGeneration, output, renderedSurface)
            }
        }

        override fun onSessionEnded(session: AirPlaySession) {
            // Only the session that is still active ends the connection; endings from replaced
            // sessions are ignored.
            main.post { handleSessionEnded(session, expectedGeneration) }
        }

        override fun onHostUiRequested(session: AirPlaySession) {
            main.post { if (generation == expectedGeneration && activeSession === session) onHostUi?.invoke() }
        }
    }

    /**
     * Ignored once a controller exists or if either value is not positive. Each value is rounded
     * down to even and clamped to 2..1920; for example 1281×721 gives 1280×720 and 2560 gives
     * 1920.
     */
    internal fun setDisplaySize(width: Int, height: Int) {
        if (controller == null && width > 0 && height > 0) {
            videoWidth = (width / 2 * 2).coerceIn(2, 1920)
            videoHeight = (height / 2 * 2).coerceIn(2, 1920)
        }
    }

    internal fun handleScreenStreamActive(
        streamType: Int,
        started: Boolean,
        expectedGeneration: Int,
        expectedSink: AndroidMediaSink
    ) {
        // 只有主屏流类型 110 决定投屏生命周期。
        if (streamType != 110) return
        // Events from an older generation or sink, or arriving during teardown, are ignored.
        if (generation != expectedGeneration || sink !== expectedSink || destroyed || closing) return
        mainScreenActive = started
        // Any start or stop of the main screen clears the owner and any queued frame; the next
        // rendered frame picks the owner again.
        mainScreenOwner = null
        pendingMainFrame = null
        // The main screen ending tears down vehicle outputs but keeps the session, so the phone
        // can show the screen again without reconnecting.
        if (!started) {
            videoFrameSeen = false
            closeVehicleOutputs()
            update("投屏画面已结束，等待手机重新连接")
            persistReportSoon()
        }
    }

    internal fun handleSessionActive(
        session: AirPlaySession,
        expectedGeneration: Int,
        expectedSink: AndroidMediaSink
    ): Boolean {
        // Returns false for a stale generation or sink, so the listener does not save the phone as
        // preferred.
        if (generation != expectedGeneration || sink !== expectedSink ||
            destroyed || closing
        ) {
            return false
        }
        val currentSession = activeSession
        // A different session replacing the current one drops vehicle outputs. Main-screen state
        // is reset only if another session owned it.
        if (currentSession != null && currentSession !== session) {
            closeVehicleOutputs()
            videoFrameSeen = false
            if (
                mainScreenOwner != null &&
                mainScreenOwner !== session
            ) {
                mainScreenActive = false
                mainScreenOwner = null
            }
        }
        activeSession = session
        active = true
        failures = 0
        // A main screen that started before any session was active is assigned to this session.
        if (mainScreenActive && mainScreenOwner == null) {
            mainScreenOwner = session
        }
        // Replays a frame that rendered before this session became active; without this the
        // outputs would wait for another frame.
        val firstFrameQueued = mainScreenActive && pendingMainFrame === session
        pendingMainFrame = null
        if (firstFrameQueued) {
            handleVideoFrameRendered(
                session,
                expectedGeneration,
                expectedSink
            )
        }
        return true
    }

    // 首帧在当前 Surface 上渲染后才启动车机输出。
    internal fun handleVideoFrameRendered(
        session: AirPlaySession,
        expectedGeneration: Int,
        expectedSink: AndroidMediaSink,
        expectedSurface: Surface? = surface
    ) {
        // Only a frame on the current surface, during a live main screen for this generation and
        // sink, counts.
        if (generation != expectedGeneration || sink !== expectedSink ||
            destroyed || closing || !mainScreenActive ||
            expectedSurface == null || surface !== expectedSurface
        ) return
        val currentSession = activeSession
        val currentOwner = mainScreenOwner
        // A frame from a session that is not yet active is queued only if no session owns the main
        // screen.
        if (currentSession !== session) {
            if (currentOwner == null) pendingMainFrame = session
            return
        }
        // Frames from a session other than the screen owner are ignored.
        if (currentOwner != null && currentOwner !== session) return
        mainScreenOwner = session
        pendingMainFrame = null
        // The first owned frame ends the startup watchdog.
        wirelessStartupFrameSeen = true
        cancelWirelessStartupWatchdog()
        // Vehicle outputs are activated only on the first frame after a reset of videoFrameSeen,
        // and only if none exist yet.
        if (!videoFrameSeen) {
            videoFrameSeen = true
            if (vehicleOutputOwner == null) activateVehicleOutputs(expectedGeneration)
            update("CarPlay 已连接，首帧已显示")
        }
    }

    internal fun handleSessionEnded(session: AirPlaySession, expectedGeneration: Int) {
        // Only the session that is still active ends the connection; endings from replaced
        // sessions are ignored.
        if (generation == expectedGeneration && activeSession === session) {
            update("连接已结束，等待重新连接")
            stopSession(true, true)
        }
    }

    /**
     * Runs on main after the first frame. Any learning run ends without resuming. A new owner
     * token is installed, and every channel callback checks current() against that token, the
     * session, the controller and the screen state, so stale channels stop acting. Each channel is
     * created inside runCatching, so one unavailable channel does not block the others.
     */
    private fun activateVehicleOutputs(expectedGeneration: Int) {
        wheelLearning?.finish(resume = false)
        val homeSession = activeSession ?: return
        val homeController = controller ?: return
        val outputOwner = Any()
        vehicleOutputOwner = outputOwner
        // Each activation starts a new diagnostics generation; messages recorded under an older
        // one are kept apart.
        val diagnosticGeneration = vehicleMediaDiagnostics.begin()
        fun current(): Boolean = vehicleOutputOwner === outputOwner &&
            generation == expectedGeneration &&
            activeSession === homeSession &&
            controller === homeController &&
            active && mainScreenActive && !destroyed
        // Diagnostics are posted to main and dropped once this output set is no longer current.
        fun diagnose(message: String) {
            main.post {
                if (current()) {
                    vehicleMediaDiagnostics.record(diagnosticGeneration, message)
                    record(message)
                    persistReportSoon(message)
                }
            }
        }
        // 同一分发器处理车机原生键和 Android 按键。
        val mappings = LegacyWheelMappings(applicationContext)
        // Actions become controller calls. Media buttons use codes 1 to 5 for play, pause, toggle,
        // next and previous, and telephony uses 2 and 3 for answer and hang up. Every action
        // returns false while stale or while a learning run exists.
        wheelDispatcher = LegacyWheelDispatcher(
            mappings = mappings,
            execute = { action ->
                if (!current() || wheelLearning != null) false else when (action) {
                    LegacyWheelAction.PLAY -> homeController.sendMediaButton(1)
                    LegacyWheelAction.PAUSE -> homeController.sendMediaButton(2)
                    LegacyWheelAction.TOGGLE -> homeController.sendMediaButton(3)
                    LegacyWheelAction.NEXT -> homeController.sendMediaButton(4)
                    LegacyWheelAction.PREVIOUS -> homeController.sendMediaButton(5)
                    LegacyWheelAction.VOLUME_UP -> adjustLearnedVolume(1)
                    LegacyWheelAction.VOLUME_DOWN -> adjustLearnedVolume(-1)
                    LegacyWheelAction.ANSWER -> homeController.sendTelephonyButton(2)
                    LegacyWheelAction.HANGUP -> homeController.sendTelephonyButton(3)
                    LegacyWheelAction.VOICE -> homeController.requestSiri()
                }
            },
            diagnostic = ::diagnose
        )
        // Media buttons from the platform go straight to the controller. Key events pass through
        // handleVehicleAndroidKey, so learning can intercept them. A construction failure leaves
        // mediaControl null and is reported.
        mediaControl = runCatching {
            LegacyMediaControl(
                applicationContext,
                { button ->
                    current() && wheelLearning == null && homeController.sendMediaButton(button)
                },
                ::diagnose
            ) { event -> current() && handleVehicleAndroidKey(event, outputOwner, expectedGeneration) }
                .also(LegacyMediaControl::activate)
        }.onFailure { diagnose("方向盘接入不可用：${it.javaClass.simpleName}") }.getOrNull()
        // Vehicle wheel codes use the same source-tag rule as learning and go through
        // handleVehicleWheelInput, which re-checks ownership on main.
        mediaCenter = runCatching {
            LegacyEcarxMediaCenter(
                applicationContext,
                { code ->
                    if (current()) {
                        handleVehicleWheelInput(
                            LegacyWheelInput(
                                "ECARX".takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q } ?: "ANDROID",
                                code
                            ),
                            outputOwner,
                            expectedGeneration
                        )
                    }
                },
                ::diagnose
            ).also(LegacyEcarxMediaCenter::activate)
        }.onFailure { diagnose("车机媒体中心不可用：${it.javaClass.simpleName}") }.getOrNull()
        // The navigation bridge receives route snapshots from publishVehicleMetadata; a failure
        // leaves it null.
        navigationBridge = runCatching {
            LegacyLynkNavigationBridge(applicationContext, ::diagnose).also(LegacyLynkNavigationBridge::start)
        }.onFailure { diagnose("仪表导航接口不可用：${it.javaClass.simpleName}") }.getOrNull()
        // Clearing the previous snapshot makes the first publish send both media and navigation in
        // full, because every field then differs.
        publishedMetadata = null
        controller?.pollMetadataExpiry()
        controller?.metadataSnapshot()?.let(::publishVehicleMetadata)
        // Playback that started before the outputs existed is reported to the new media center.
        if (mediaAudioActive) {
            mediaCenter?.onMediaPlaybackStarted()
        }
        // Starts the 1 s metadata expiry poll, replacing any earlier one.
        main.removeCallbacks(metadataPoll)
        main.postDelayed(metadataPoll, 1000L)
    }

    /**
     * Handles keys delivered to the app's window. A connected learning run takes assignable keys
     * even when stale, so they never reach CarPlay. Otherwise keys go to the session's media
     * control, and without one they are not consumed.
     */
    internal fun handleMediaKey(event: KeyEvent): Boolean {
        val learning = wheelLearning
        if (learning != null && learning.connected) {
            return if (learning.current()) {
                learning.handleAndroid(event)
            } else {
                LegacyWheelMappings.isAssignable(
                    LegacyWheelInput("ANDROID", event.keyCode)
                )
            }
        }
        return mediaControl?.handleKey(event) == true
    }

    /**
     * Learning can begin only in a settled state: fully idle with no frame, or a live main screen
     * with vehicle outputs. In-between states such as connecting or restoring are refused.
     */
    internal val canBeginWheelLearning: Boolean
        get() = !destroyed && !closing && wheelLearning == null &&
            (!active && !videoFrameSeen || active && mainScreenActive && vehicleOutputOwner != null)

    /**
     * True only for a connected run that still holds its borrowed outputs.
     */
    internal val isConnectedWheelLearning: Boolean
        get() {
            val learning = wheelLearning
            return learning != null && learning.connected && learning.current()
        }

    /**
     * Any learning run takes precedence over dispatch. A run that is not yet ready still consumes
     * assignable keys, so they are neither learned nor sent to the phone. Non-learning keys go to
     * the wheel dispatcher.
     */
    internal fun handleVehicleAndroidKey(
        event: KeyEvent,
        expectedOwner: Any,
        expectedGeneration: Int
    ): Boolean {
        if (!isVehicleInputOwner(expectedOwner, expectedGeneration)) return false
        wheelLearning?.let { learning ->
            return if (learning.connected && learning.current()) {
                learning.handleAndroid(event)
            } else {
                // 学习未就绪时仍消费可分配的方控键，避免同时驱动当前 CarPlay。
                LegacyWheelMappings.isAssignable(
                    LegacyWheelInput("ANDROID", event.keyCode)
                )
            }
        }
        return wheelDispatcher?.handleAndroid(event) == true
    }

    /**
     * The learning run and epoch are captured on the caller's thread. If learning starts or ends
     * before the post runs, the input is dropped instead of going to the wrong receiver.
     */
    internal fun handleVehicleWheelInput(
        input: LegacyWheelInput,
        expectedOwner: Any,
        expectedGeneration: Int
    ) {
        val learning = wheelLearning
        val inputEpoch = wheelInputEpoch
        // 进主线程后重新确认当前车机输出和学习状态。
        main.post {
            if (isVehicleInputOwner(expectedOwner, expectedGeneration) &&
                inputEpoch == wheelInputEpoch &&
                wheelLearning === learning
            ) {
                if (learning != null) {
                    if (learning.connected && learning.current()) learning.received(input)
                } else {
                    wheelDispatcher?.handleInput(input)
                }
            }
        }
    }

    /**
     * A channel may act only while its owner token and generation are current, a main screen is
     * live, and no stop or destroy is in progress.
     */
    private fun isVehicleInputOwner(expectedOwner: Any, expectedGeneration: Int): Boolean =
        vehicleOutputOwner === expectedOwner && generation == expectedGeneration &&
            active && mainScreenActive && !destroyed && !closing

    // 只能在主线程调用。
    internal fun beginWheelLearning(input: (LegacyWheelInput) -> Unit, status: (String) -> Unit): Closeable {
        check(Looper.myLooper() === Looper.getMainLooper())
        if (!canBeginWheelLearning) {
            throw IllegalStateException("当前按键通道正在切换，请稍后再试")
        }
        // Borrows the outputs only when a session is active. resumeAutomatic captures automatic
        // now, before the idle path's stop clears it.
        val learning = WheelLearning(
            resumeAutomatic = automatic,
            input = input,
            status = status,
            borrowedOwner = if (active) vehicleOutputOwner else null,
            borrowedGeneration = generation
        )
        wheelLearning = learning
        // Inputs already in flight are invalidated before the connected run reports its status.
        if (learning.connected) {
            // 丢弃学习开始前尚未处理的方控输入。
            wheelInputEpoch += 1L
            wheelDispatcher?.resetPendingInputs()
            learning.startConnected()
        } else {
            // 未连接时先暂停自动连接，学习结束后按需恢复。
            stopSession(keepStatus = true)
            // The stop above set closing, so this retries every 100 ms until teardown finishes and
            // then opens the idle key channels.
            learning.startWhenIdle()
        }
        return learning
    }

    /**
     * Idempotent; it also runs when nothing was activated. Each close is wrapped separately, so
     * one failing channel cannot leave the others open. Clearing vehicleOutputOwner first makes
     * in-flight channel callbacks fail their current() checks.
     */
    private fun closeVehicleOutputs() {
        // 借用车机输出的学习随车机输出一起结束。
        wheelLearning?.takeIf { it.connected }?.finish(resume = false)
        vehicleOutputOwner = null
        wheelDispatcher?.close()
        wheelDispatcher = null
        vehicleMediaDiagnostics.stop()
        main.removeCallbacks(metadataPoll)
        runCatching { mediaControl?.close() }
        mediaControl = null
        runCatching { mediaCenter?.close() }
        mediaCenter = null
        runCatching { navigationBridge?.close() }
        navigationBridge = null
        publishedMetadata = null
    }

    /**
     * Polls metadata expiry every second while outputs are live, and stops rescheduling itself as
     * soon as they are not.
     */
    private val metadataPoll = object : Runnable {
        override fun run() {
            if (active && mainScreenActive && vehicleOutputOwner != null && !destroyed) {
                controller?.pollMetadataExpiry()
                main.postDelayed(this, 1000L)
            }
        }
    }

    /**
     * Sends only the parts that changed since the last snapshot. playing is null when the phone
     * gave no playback status, and the media channels then receive null instead of false. The
     * media center is told that playback started only on a change to playing.
     */
    private fun publishVehicleMetadata(snapshot: CarPlayMetadataSnapshot) {
        val previous = publishedMetadata
        publishedMetadata = snapshot
        if (previous?.nowPlaying != snapshot.nowPlaying) {
            val media = snapshot.nowPlaying
            val playing = media.playbackStatus?.let { media.playing }
            mediaControl?.update(
                media.title,
                media.artist,
                media.album,
                playing,
                media.durationMillis,
                media.positionMillis
            )
            if (playing == true && previous?.nowPlaying?.playing != true) {
                mediaCenter?.onMediaPlaybackStarted()
            }
            mediaCenter?.update(
                media.title,
                media.artist,
                media.album,
                playing,
                media.durationMillis,
                media.positionMillis
            )
        }
        // The route snapshot is copied field by field into the bridge's own snapshot type.
        if (previous?.navigation != snapshot.navigation) {
            val navigation = snapshot.navigation
            navigationBridge?.update(
                LegacyLynkNavigationBridge.Snapshot(
                    active = navigation.active,
                    routeState = navigation.routeState,
                    appleType = navigation.appleType,
                    drivingSide = navigation.drivingSide,
                    currentRoad = navigation.currentRoad,
                    afterRoad = navigation.afterRoad,
                    road = navigation.road,
                    distanceMeters = navigation.distanceMeters,
                    remainingMeters = navigation.remainingMeters,
                    remainingSeconds = navigation.remainingSeconds,
                    arrivalEpochSeconds = navigation.arrivalEpochSeconds
                )
            )
        }
    }

    /**
     * Applies the stored gains to the live sink; with no session nothing happens, and the next
     * sink reads them at construction.
     */
    fun refreshAudioVolumes() {
        val volumes = LegacyAudioSettings.read(settings)
        sink?.setAudioVolumes(volumes.mediaGain, volumes.navGain)
    }

    private fun hasMicrophonePermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns false only when the setting wants the microphone but permission is missing. In that
     * case the setting is switched off, an error is kept for the UI and capture is muted.
     */
    fun refreshMicrophoneCapture(): Boolean {
        if (destroyed || closing) return false
        val desired = settings.getBoolean("microphone", false)
        if (desired && !hasMicrophonePermission()) {
            settings.edit().putBoolean("microphone", false).apply()
            microphoneCaptureError = "请允许录音权限后启用车机麦克风"
            requestMicrophoneCapture(false, preserveError = true)
            return false
        }
        requestMicrophoneCapture(desired)
        return true
    }

    /**
     * Each call takes a new revision. Without a sink only the capability text changes. With a
     * sink, a disable mutes synchronously first; the sink change then runs on microphoneWorker,
     * and the result is applied on main only if the revision, generation and sink are unchanged.
     */
    private fun requestMicrophoneCapture(
        enabled: Boolean,
        preserveError: Boolean = false
    ) {
        microphoneRevision += 1L
        val revision = microphoneRevision
        val expectedGeneration = generation
        val expectedSink = sink
        if (!preserveError) microphoneCaptureError = null
        microphoneChangePending = expectedSink != null
        if (expectedSink == null) {
            updateMicrophoneCapability(enabled)
            listener?.invoke()
            return
        }
        if (!enabled) expectedSink.muteMicrophoneCapture(revision)
        listener?.invoke()
        microphoneWorker.execute {
            if (destroyed || generation != expectedGeneration ||
                sink !== expectedSink || microphoneRevision != revision
            ) {
                return@execute
            }
            // Enabling also requires permission at execution time. Without it the attempt counts
            // as failed even if the sink accepted it.
            val permitted = !enabled || hasMicrophonePermission()
            val success = runCatching {
                applyMicrophoneCapture(expectedSink, enabled && permitted, revision)
            }.getOrDefault(false) && permitted
            // A failed enable is followed by an explicit disable with the same revision, so the
            // sink does not stay half-enabled.
            if (!success && enabled) {
                runCatching {
                    applyMicrophoneCapture(expectedSink, false, revision)
                }
            }
            main.post {
                if (destroyed || generation != expectedGeneration ||
                    sink !== expectedSink || microphoneRevision != revision
                ) {
                    return@post
                }
                microphoneChangePending = false
                // A failed enable turns the setting off and keeps an error for the UI; the
                // capability text reports muted.
                if (!success && enabled) {
                    settings.edit().putBoolean("microphone", false).apply()
                    microphoneCaptureError = "车机麦克风未能开启，请检查录音权限或其他应用是否占用"
                }
                val applied = enabled && success
                updateMicrophoneCapability(applied)
                record(
                    "Microphone capture setting=" +
                        (if (applied) "enabled" else "muted") +
                        " applied=" + success
                )
                listener?.invoke()
                persistReportSoon("Microphone capture setting")
            }
        }
    }

    /**
     * Sink-reported capture failures for the current revision turn the setting off and mute with
     * the error kept. Stale or already-disabled cases are ignored, so repeated failures do not
     * loop.
     */
    internal fun handleMicrophoneCaptureFailure(
        expectedGeneration: Int,
        expectedSink: AndroidMediaSink,
        expectedRevision: Long = microphoneRevision
    ) {
        if (destroyed || closing || generation != expectedGeneration ||
            sink !== expectedSink || microphoneRevision != expectedRevision ||
            !settings.getBoolean("microphone", false)
        ) {
            return
        }
        settings.edit().putBoolean("microphone", false).apply()
        microphoneCaptureError = "车机麦克风未能开启，请检查录音权限或其他应用是否占用"
        requestMicrophoneCapture(false, preserveError = true)
    }

    /**
     * Rewrites only the microphone marker inside capabilities; the rest of the text is unchanged.
     */
    private fun updateMicrophoneCapability(enabled: Boolean) {
        capabilities = capabilities.replace(
            Regex("麦克风(?:启用|静音)"),
            "麦克风${if (enabled) "启用" else "静音"}"
        )
    }

    /**
     * Steps the stream last reported by the sink, so wheel volume keys follow the stream the
     * phone's audio is using.
     */
    private fun adjustLearnedVolume(direction: Int): Boolean {
        val audio = getSystemService(AUDIO_SERVICE) as? AudioManager ?: return false
        return LegacyVolumeKeyControl.adjust(
            audio,
            audioVolumeControlStream,
            direction
        )
    }

    internal fun handleAudioVolumeControlStream(
        stream: Int,
        expectedGeneration: Int,
        expectedSink: AndroidMediaSink
    ) {
        // Ignores stale reports and reports of the stream already in use, so only real changes are
        // recorded.
        if (
            generation != expectedGeneration || sink !== expectedSink ||
            destroyed || closing || audioVolumeControlStream == stream
        ) return
        audioVolumeControlStream = stream
        record("Audio volume keys stream=" + stream)
        listener?.invoke()
    }

    /**
     * Tears down the session on main. Without retry it also ends automatic mode and forgets phone
     * choices. During an ongoing stop only the flag resets above the closing check happen.
     * Otherwise the generation bump drops every in-flight callback. The controller and sink are
     * closed on the worker, and the closing gate keeps new attempts from starting until
     * finishStopGate runs.
     */
    fun stopSession(keepStatus: Boolean = false, retry: Boolean = false) {
        cancelWirelessStartupWatchdog()
        rescanImmediatelyAfterClose = false
        if (!retry) {
            automatic = false
            radioFailures = 0
            radioRetryAt = 0L
            explicitPhoneValidation = null
            explicitPhone = null
            clearPhoneEvent()
        }
        main.removeCallbacks(poll)
        main.removeCallbacks(metadataPoll)
        if (closing) return
        generation++
        microphoneRevision += 1L
        microphoneChangePending = false
        microphoneCaptureError = null
        phoneValidation = null
        wirelessAttemptPhone = null
        wirelessStartupFrameSeen = false
        scanning = false
        busy = false
        active = false
        activeSession = null
        videoFrameSeen = false
        mainScreenActive = false
        mainScreenOwner = null
        pendingMainFrame = null
        mediaAudioActive = false
        audioVolumeControlStream = AudioManager.STREAM_MUSIC
        val stale = controller
        // The metadata listener is detached before the outputs close, so a late snapshot cannot
        // republish.
        stale?.setMetadataListener(null)
        stale?.clearMetadata()
        closeVehicleOutputs()
        val staleSink = sink
        controller = null
        sink = null
        // 已退出的控制器和输出先保存在本地变量中，全部关闭后才释放 closing。
        closing = true
        if (!keepStatus) {
            update("自动连接已暂停")
        } else {
            listener?.invoke()
        }
        // The status file is written after every stop, within 1 s because active is now false.
        persistReportSoon()
        if (retry) {
            // Session backoff counts up to three failures: 15 s, 30 s, then 60 s for every later
            // failure.
            failures = (failures + 1).coerceAtMost(3)
            retryAt = SystemClock.elapsedRealtime() + 15_000L * (1 shl (failures - 1))
        }
        // Runs on main after teardown. In automatic mode it polls immediately or after 5 s.
        // Otherwise it stops the service unless a learning run is keeping it alive.
        fun finishStopGate() {
            closing = false
            if (automatic && !destroyed) {
                val delay = if (rescanImmediatelyAfterClose) 0L else 5_000L
                rescanImmediatelyAfterClose = false
                scheduleCheck(delay)
            } else if (wheelLearning == null) {
                stopForeground(true)
                stopSelf()
            }
            listener?.invoke()
        }
        // The controller close is awaited for up to 8 s before the sink closes. The nested finally
        // blocks make sure the gate is released even if either close throws.
        worker.execute {
            try {
                stale?.close()
                stale?.awaitClosed(8_000L)
            } finally {
                try {
                    staleSink?.close()
                } finally {
                    main.post { finishStopGate() }
                }
            }
        }
    }

    /**
     * destroyed is set first, so every pending callback's check fails. All queued main-thread work
     * is dropped before the session is stopped. The worker is shut down gracefully, so the queued
     * close still runs, while pending microphone work is abandoned.
     */
    override fun onDestroy() {
        destroyed = true
        wheelLearning?.finish(resume = false)
        unregisterReceiver(bluetoothEvents)
        automatic = false
        main.removeCallbacksAndMessages(null)
        listener = null
        onHostUi = null
        if (busy || controller != null || scanning) {
            // A stop is needed only if some attempt, scan or controller exists; otherwise there is
            // nothing to close.
            stopSession()
        }
        worker.shutdown()
        microphoneWorker.shutdownNow()
        super.onDestroy()
    }

    /**
     * Masks the stored hotspot credentials, phone address and phone name, and any manual hotspot
     * credentials, wherever they appear. It then masks address-like text, armored blocks and long
     * encoded runs. Empty stored values are skipped, so they cannot affect the text.
     */
    private fun redact(message: String): String {
        var clean = message
        for (key in listOf("password", "ssid", "phone", "phoneName")) {
            val value = settings.getString(key, "")!!
            if (value.isNotEmpty()) clean = clean.replace(value, "[已隐藏]")
        }
        LegacyManualHotspotSettings.load(this)?.let { manual ->
            listOf(manual.ssid, manual.password).forEach { value ->
                if (value.isNotEmpty()) clean = clean.replace(value, "[已隐藏]")
            }
        }
        return clean
            .replace(ADDRESS_PATTERN, "[地址]")
            .replace(CREDENTIAL_PATTERN, "[认证材料]")
            .replace(LONG_DATA_PATTERN, "[长数据]")
    }

    /**
     * Skips repeated identical status text. A change is recorded, shown and written to the status
     * file at once, without the persistReportSoon delay.
     */
    private fun update(value: String) {
        if (status == value) return
        status = value
        record(value)
        listener?.invoke()
        // 诊断快照在后台线程写入私有文件。
        val diagnostic = report()
        if (!worker.isShutdown) {
            worker.execute {
                runCatching { File(filesDir, "legacy-session-status.txt").writeText(diagnostic) }
            }
        }
    }

    /**
     * Drops the oldest entry at 200 and truncates each redacted message to 800 characters.
     */
    private fun record(message: String) {
        if (history.size >= 200) history.removeFirst()
        history.addLast(redact(message).take(800))
    }

    // 投屏正常时非紧急事件延迟 5 秒合并写入，其余情况 1 秒内写入。
    private fun persistReportSoon(event: String? = null) {
        // A new request only moves a pending write earlier. For example, a non-urgent write due in
        // 5 s is pulled to 1 s by an urgent event, but a write due in 1 s is not pushed back by a
        // non-urgent one.
        if (destroyed) return
        val urgent = event?.let { message ->
            REPORT_URGENT_MARKERS.any { marker -> message.contains(marker, ignoreCase = true) }
        } ?: false
        val delay = if (active && videoFrameSeen && !urgent) 5_000L else 1_000L
        val due = SystemClock.uptimeMillis() + delay
        val existing = reportAt
        if (existing == null || existing > due) {
            main.removeCallbacks(persistReportTask)
            reportAt = due
            main.postAtTime(persistReportTask, due)
        }
    }

    /**
     * Builds the full status snapshot. It reports only whether a title and artist exist, never
     * their text, and the status line and history are already redacted.
     */
    fun report(): String {
        return getString(R.string.app_name) + " 0.2.7-lynk-api19-preview45\n" +
            "Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}\n" +
            "${Build.MANUFACTURER} ${Build.MODEL} / ${Build.CPU_ABI}\n" +
            "wired=$wired; automatic=$automatic; hotspotReady=${hotspot != null}; " +
            "busy=$busy; active=$active; videoFrameSeen=$videoFrameSeen\n" +
            capabilities + "\n" + redact(status) + "\n" +
            (publishedMetadata?.let { metadata ->
                "metadata title=${metadata.nowPlaying.title.isNullOrEmpty().not()}; " +
                    "artist=${metadata.nowPlaying.artist.isNullOrEmpty().not()}; " +
                    "playing=${metadata.nowPlaying.playbackStatus}; " +
                    "navActive=${metadata.navigation.active}; " +
                    "routeState=${metadata.navigation.routeState}; " +
                    "appleTurn=${metadata.navigation.appleType}\n"
            } ?: "metadata inactive\n") +
            vehicleMediaDiagnostics.report() + "\n" +
            history.joinToString("\n")
    }

    /**
     * Maps controller states to user text; states without an entry show a generic "connecting"
     * message.
     */
    private fun statusText(state: CarPlayStatus): String = when (state) {
        CarPlayStatus.DiscoveringMfi -> "正在读取本地认证"
        CarPlayStatus.MfiReady -> "本地认证材料已加载"
        CarPlayStatus.StartingHotspot -> "正在寻找已开启的车机热点"
        is CarPlayStatus.HotspotReady -> "热点已就绪，正在建立无线连接"
        CarPlayStatus.WaitingForPairedIphone -> "等待已配对的 iPhone"
        CarPlayStatus.ConnectingBluetooth -> "正在通过蓝牙连接 iPhone"
        CarPlayStatus.RunningWireless -> "无线服务已启动，请在 iPhone 上确认使用 CarPlay"
        CarPlayStatus.WirelessActive -> "CarPlay 无线连接已建立"
        CarPlayStatus.DiscoveringIphone -> "正在查找 USB iPhone"
        CarPlayStatus.WaitingForIphone -> "请用数据线连接 iPhone，并解锁手机"
        CarPlayStatus.RequestingIphonePermission -> "请允许 ${getString(R.string.app_name)} 使用 USB iPhone"
        CarPlayStatus.WaitingForReenumeration -> "正在切换 iPhone 的 USB 连接模式"
        CarPlayStatus.SelectingConfiguration -> "正在配置 USB 有线通道"
        CarPlayStatus.OpeningDataPaths -> "正在打开 USB 数据通道"
        CarPlayStatus.Pairing -> "正在配对，请在 iPhone 上确认信任"
        CarPlayStatus.ConnectingControl -> "正在建立 CarPlay 有线控制连接"
        CarPlayStatus.AttachingNetwork -> "正在建立 USB 网络通道"
        CarPlayStatus.RunningControl -> "有线服务已启动，请在 iPhone 上确认使用 CarPlay"
        is CarPlayStatus.Failed -> "连接失败：${state.message}"
        CarPlayStatus.ControlEnded -> "连接已结束"
        else -> "正在连接…"
    }

    /**
     * Reads the adapter's own address only below API 23; from API 23 a fixed value is always used.
     */
    private fun legacyBluetoothAddress(adapter: BluetoothAdapter): String =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            adapter.address ?: "00:00:00:00:00:00"
        } else {
            "00:00:00:00:00:00"
        }
}
