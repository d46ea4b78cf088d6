/*
 * Prepares a device hotspot from a background thread and returns the SSID, password and security
 * that a client should use. The public ensureReady wraps WifiManager in PlatformBackend and hands
 * off to the internal ensureReady. That method waits for the access-point state to settle, then
 * either reads the active configuration or, on KitKat releases only, switches Wi-Fi off and
 * enables the hotspot itself, polling until one shared deadline. Every configuration, whether read
 * from the system or typed in by hand, must pass usableConfiguration. On failure, Wi-Fi is
 * switched back on only if this code switched it off and the hotspot is down.
 */
package com.evvelin.xcertplay.legacy

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import java.lang.reflect.InvocationTargetException
import java.security.SecureRandom
import java.util.concurrent.CancellationException

object LegacyHotspotController {
    enum class WifiState { DISABLED, DISABLING, ENABLING, ENABLED, UNKNOWN }
    enum class ApState { DISABLED, DISABLING, ENABLING, ENABLED, FAILED, UNKNOWN }
    /**
     * Credentials ready for a client; usableConfiguration gives OPEN entries an empty password and
     * WPA2 entries a validated passphrase or 64-digit hex key.
     */
    data class Configuration(
        val ssid: String,
        val password: String,
        val security: ManualHotspotSecurity,
    ) {
        /**
         * Omits ssid and password so that logging or string interpolation never shows credentials.
         */
        override fun toString(): String = "Configuration(security=$security, credentials=redacted)"
    }

    /**
     * Classification of what the system reports; only OPEN and WPA_PSK can ever become a
     * Configuration.
     */
    enum class StoredSecurity { OPEN, WPA_PSK, WEP, UNSUPPORTED }

    data class StoredConfiguration(
        val ssid: String?,
        val password: String?,
        val security: StoredSecurity,
    ) {
        override fun toString(): String = "StoredConfiguration(security=$security, credentials=redacted)"
    }

    /**
     * permissionDenied survives rewrapping in readFailure, so a SecurityException first wrapped by
     * platformCall is still reported as a permission problem.
     */
    class HotspotException(
        message: String,
        cause: Throwable? = null,
        internal val permissionDenied: Boolean = false,
    ) : IllegalStateException(message, cause)

    /**
     * All platform access and timing go through this interface, including the clock and sleep, so
     * the internal ensureReady can run its control flow against any implementation.
     */
    interface Backend {
        fun wifiState(): WifiState
        fun apState(): ApState
        fun configuration(): StoredConfiguration?
        fun setWifiEnabled(enabled: Boolean): Boolean
        fun enableHotspot(configuration: Configuration): Boolean
        fun nowMillis(): Long
        fun sleep(millis: Long)
    }

    fun ensureReady(
        context: Context,
        onStatus: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false },
        manualConfiguration: (() -> Configuration?)? = null,
    ): Configuration {
        // The preparation sleeps and polls for up to the timeout, so a call on the main thread
        // fails here with IllegalStateException before any work starts.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "热点准备必须在后台线程执行"
        }
        val context = context.applicationContext ?: context
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: throw HotspotException("车机未提供标准 Wi-Fi 服务，请在系统设置中开启热点")
        // Passes the real SDK level, so the timeout and configuration generator fall back to their
        // defaults.
        return ensureReady(
            PlatformBackend(wifiManager),
            onStatus,
            isCancelled,
            sdkInt = Build.VERSION.SDK_INT,
            manualConfiguration = manualConfiguration,
        )
    }

    /**
     * Returns only an ENABLED hotspot's usable configuration and throws HotspotException or
     * CancellationException otherwise. The sdkInt default of KITKAT means callers that omit it get
     * the path that may enable the hotspot.
     */
    internal fun ensureReady(
        backend: Backend,
        onStatus: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false },
        createConfiguration: () -> Configuration = ::newConfiguration,
        timeoutMillis: Long = 25_000,
        sdkInt: Int = Build.VERSION_CODES.KITKAT,
        manualConfiguration: (() -> Configuration?)? = null,
    ): Configuration {
        require(timeoutMillis > 0)
        // Releases outside KitKat to Q are rejected before any backend call is made.
        if (sdkInt !in Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.Q) {
            throw HotspotException("当前 Android 版本的热点配置读取尚未适配，请在车机系统热点设置中检查")
        }
        // Only KitKat releases may switch the hotspot on themselves; later ones only read it
        val canEnable = sdkInt in Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.KITKAT_WATCH
        // One deadline bounds every wait below; starting at 1000 ms elapsed with the default
        // timeout, all polling ends at 26000 ms.
        val deadline = backend.nowMillis() + timeoutMillis
        var changedWifi = false
        try {
            // The first settled state picks the path: a running hotspot is read as it is, and an
            // unreadable state stops at once.
            when (val apState = awaitStableApState(onStatus, isCancelled, backend, deadline, canEnable)) {
                ApState.ENABLED -> return activeConfiguration(
                    onStatus,
                    backend,
                    canEnable,
                    isCancelled,
                    manualConfiguration,
                )
                ApState.UNKNOWN -> throw HotspotException("无法读取系统热点状态，请在车机设置中手动开启热点")
                else -> {
                    // Read-only releases cannot switch the hotspot on, so a stopped or failed
                    // hotspot ends here with a message that depends on which of the two it is.
                    if (!canEnable) throw HotspotException(
                        if (apState == ApState.FAILED) "系统热点启动失败，请在车机系统热点设置中重新开启"
                        else "车机热点尚未开启，请先在系统热点设置中开启后重试"
                    )
                    var wifi = backend.wifiState()
                    // Wi-Fi that is on or turning on is switched off first; changedWifi records
                    // this so the catch block knows it may restore Wi-Fi.
                    if (wifi == WifiState.ENABLED || wifi == WifiState.ENABLING) {
                        onStatus("正在将车机 Wi-Fi 切换为热点…")
                        checkCancellation(isCancelled)
                        if (!backend.setWifiEnabled(false)) {
                            throw HotspotException("系统拒绝切换 Wi-Fi，请关闭车机 Wi-Fi 客户端并在系统设置中开启热点")
                        }
                        changedWifi = true
                        wifi = backend.wifiState()
                    }
                    // Polls until Wi-Fi reports DISABLED; each round sleeps through waitForChange,
                    // which throws once the deadline passes.
                    while (true) {
                        when (wifi) {
                            WifiState.ENABLED, WifiState.ENABLING, WifiState.DISABLING -> {
                                waitForChange(deadline, backend, canEnable, isCancelled)
                                wifi = backend.wifiState()
                            }
                            WifiState.UNKNOWN -> throw HotspotException("无法确认 Wi-Fi 切换状态，请在系统设置中开启热点")
                            WifiState.DISABLED -> break
                        }
                    }
                    checkCancellation(isCancelled)
                    // The hotspot state is read again because it may have moved while Wi-Fi was
                    // being switched off.
                    val stableApState = awaitStableApState(
                        onStatus,
                        isCancelled,
                        backend,
                        deadline,
                        canEnable,
                    )
                    if (stableApState == ApState.ENABLED) {
                        return activeConfiguration(
                            onStatus,
                            backend,
                            canEnable,
                            isCancelled,
                            manualConfiguration,
                        )
                    }
                    // Only DISABLED or FAILED go on to enabling; UNKNOWN also ends here.
                    if (stableApState != ApState.DISABLED && stableApState != ApState.FAILED) {
                        throw HotspotException("系统热点状态发生变化，请等待系统切换完成后重试")
                    }

                    // A usable stored system configuration is reused, otherwise a random one is
                    // generated. This call also fills PlatformBackend.lastConfiguration, which
                    // enableHotspot then compares against.
                    val configuration = backend.configuration()
                        .let(::usableConfiguration) ?: createConfiguration()
                    onStatus("正在开启车机热点…")
                    checkCancellation(isCancelled)
                    // Checked explicitly because the enable call itself does not pass through
                    // waitForChange.
                    if (backend.nowMillis() >= deadline) {
                        throw HotspotException("热点开启超时，请在车机系统设置中检查 Wi-Fi 热点")
                    }
                    if (!backend.enableHotspot(configuration)) {
                        throw HotspotException("系统拒绝开启热点，请在车机设置中授权或手动开启热点")
                    }
                    // Right after the enable request DISABLED is treated as transient like
                    // ENABLING, so only FAILED, UNKNOWN or the deadline end the loop early.
                    while (true) {
                        checkCancellation(isCancelled)
                        when (readApState(backend, isCancelled)) {
                            // Success is read back through activeConfiguration, so the caller gets
                            // the credentials the system reports rather than the ones requested.
                            ApState.ENABLED -> return activeConfiguration(
                                onStatus,
                                backend,
                                canEnable,
                                isCancelled,
                                manualConfiguration,
                                "车机热点已就绪",
                            )
                            ApState.FAILED -> throw HotspotException("系统未能开启热点，请在车机设置中检查热点配置")
                            ApState.UNKNOWN -> throw HotspotException("无法确认热点已开启，请在车机系统设置中检查")
                            ApState.DISABLED,
                            ApState.DISABLING,
                            ApState.ENABLING,
                            -> waitForChange(deadline, backend, canEnable, isCancelled)
                        }
                    }
                }
            }
        } catch (failure: Throwable) {
            // Restores Wi-Fi only after this code turned it off, and only when the hotspot has
            // ended. Any error here is reported through onStatus alone, so the original failure is
            // still the one thrown.
            if (changedWifi) {
                try {
                    when (backend.apState()) {
                        ApState.DISABLED, ApState.FAILED -> {
                            if (!backend.setWifiEnabled(true)) {
                                onStatus("热点准备失败；请在系统设置中恢复车机 Wi-Fi")
                            }
                        }
                        else -> onStatus("热点状态尚未结束，已保留系统状态；如需 Wi-Fi 请在系统设置中切换")
                    }
                } catch (_: Throwable) {
                    onStatus("热点准备失败；请在系统设置中检查并恢复车机 Wi-Fi")
                }
            }
            // The thread's interrupt flag is set again before interruption is turned into a
            // CancellationException that keeps the InterruptedException as its cause.
            if (failure is InterruptedException) {
                Thread.currentThread().interrupt()
                throw CancellationException("热点准备已取消").apply { initCause(failure) }
            }
            // KitKat failures, HotspotException and cancellation pass through unchanged; any other
            // error on read-only releases becomes a HotspotException naming the exception class.
            if (canEnable || failure is HotspotException || failure is CancellationException) throw failure
            val reason = if (failure is SecurityException) "系统未授权读取热点信息" else "车机未开放可用的热点读取接口"
            throw HotspotException(
                "$reason，请在车机系统热点设置中检查（${failure.javaClass.simpleName}）",
            )
        }
    }

    /**
     * Treats either the caller's flag or a set thread interrupt flag as cancellation; the
     * interrupt flag is only read, not cleared.
     */
    private fun checkCancellation(isCancelled: () -> Boolean) {
        if (isCancelled() || Thread.currentThread().isInterrupted) {
            throw CancellationException("热点准备已取消")
        }
    }
    /**
     * Sleeps at most 250 ms and never past the deadline: with 100 ms remaining it sleeps 100 ms,
     * and with 0 or less it throws a timeout whose text depends on mayEnableHotspot.
     */
    private fun waitForChange(
        deadline: Long,
        backend: Backend,
        mayEnableHotspot: Boolean,
        isCancelled: () -> Boolean,
    ) {
        checkCancellation(isCancelled)
        val remaining = deadline - backend.nowMillis()
        if (remaining <= 0) {
            throw HotspotException(
                if (mayEnableHotspot) "热点开启超时，请在车机系统设置中检查 Wi-Fi 热点" else "等待热点状态超时，请在车机系统热点设置中确认已开启",
            )
        }
        backend.sleep(minOf(250, remaining))
    }

    /**
     * Builds a read error naming the target and the exception class, marking it permission-denied
     * for a direct SecurityException or an already wrapped one.
     */
    private fun readFailure(
        target: String,
        failure: Throwable,
    ): HotspotException {
        val permissionDenied = failure is SecurityException || (failure is HotspotException && failure.permissionDenied)
        val reason = if (permissionDenied) "系统未授权读取$target" else "无法读取$target"
        return HotspotException(
            "$reason，请在车机系统热点设置中检查（${failure.javaClass.simpleName}）",
            permissionDenied = permissionDenied,
        )
    }

    /**
     * Cancellation is checked before, after, and inside the catch, so a cancel that happens during
     * a failing read wins over the read error. Cancellation and interruption are rethrown
     * unchanged.
     */
    private fun readApState(
        backend: Backend,
        isCancelled: () -> Boolean,
    ): ApState {
        checkCancellation(isCancelled)
        val state = try {
            backend.apState()
        } catch (failure: Throwable) {
            checkCancellation(isCancelled)
            if (failure is CancellationException || failure is InterruptedException) throw failure
            throw readFailure("热点状态", failure)
        }
        checkCancellation(isCancelled)
        return state
    }

    /**
     * Used only when the system configuration is missing, masked or unreadable. With
     * mayEnableHotspot it throws failureReason directly. Otherwise it asks the supplier, and a
     * missing supplier or a null result ends in an error asking for input.
     */
    private fun manualFallback(
        mayEnableHotspot: Boolean,
        manualConfiguration: (() -> Configuration?)?,
        onStatus: (String) -> Unit,
        isCancelled: () -> Boolean,
        backend: Backend,
        stored: StoredConfiguration?,
        failureReason: String,
    ): Configuration {
        checkCancellation(isCancelled)
        if (mayEnableHotspot) throw HotspotException(failureReason)
        val configuration = try {
            manualConfiguration?.invoke()
        } catch (failure: Throwable) {
            checkCancellation(isCancelled)
            if (failure is CancellationException || failure is InterruptedException) throw failure
            throw HotspotException("无法读取手动填写的热点信息（${failure.javaClass.simpleName}）")
        }
        checkCancellation(isCancelled)
        if (configuration == null) {
            throw HotspotException("$failureReason；请在应用中填写已开启热点的名称和密码")
        }
        // Maps the manual choice onto StoredSecurity so the same validator applies: OPEN with a
        // password such as "abc" becomes UNSUPPORTED and is rejected, WPA2 becomes WPA_PSK, and
        // any other choice is rejected.
        val storedManual = when (configuration.security) {
            ManualHotspotSecurity.OPEN -> {
                if (configuration.password.isEmpty()) {
                    StoredSecurity.OPEN
                } else {
                    StoredSecurity.UNSUPPORTED
                }
            }
            ManualHotspotSecurity.WPA2 -> StoredSecurity.WPA_PSK
            else -> StoredSecurity.UNSUPPORTED
        }
        val validated = usableConfiguration(
            StoredConfiguration(configuration.ssid, configuration.password, storedManual),
        ) ?: throw HotspotException("手动填写的热点信息无效，请检查名称、密码和开放或 WPA2 加密方式")
        if (stored != null) {
            // A readable system SSID must match; open and secured networks must not be mixed up
            val storedSsidMatches = stored.ssid.isNullOrBlank() || stored.ssid == validated.ssid
            val storedAuthMatches =
                (stored.security == StoredSecurity.OPEN) == (validated.security == ManualHotspotSecurity.OPEN)
            if (!storedSsidMatches || !storedAuthMatches) {
                throw HotspotException("手动填写的热点信息与系统可读取的名称或加密方式不一致，请检查系统热点设置")
            }
        }
        // The hotspot is read once more, so manual credentials are returned only while it is still
        // reported ENABLED.
        if (readApState(backend, isCancelled) != ApState.ENABLED) {
            throw HotspotException("系统热点状态已变化，请在车机系统热点设置中确认已开启后重试")
        }
        onStatus("使用手动填写的热点信息，正在验证连接")
        checkCancellation(isCancelled)
        return validated
    }

    /**
     * Reads the configuration of a running hotspot. A read failure is fatal on KitKat, but on
     * read-only releases it falls back to manual input with no stored data to compare against.
     */
    private fun activeConfiguration(
        onStatus: (String) -> Unit,
        backend: Backend,
        mayEnableHotspot: Boolean,
        isCancelled: () -> Boolean,
        manualConfiguration: (() -> Configuration?)?,
        message: String = "已使用当前车机热点",
    ): Configuration {
        onStatus("热点已开启，正在读取热点配置")
        checkCancellation(isCancelled)
        val stored = try {
            backend.configuration()
        } catch (failure: Throwable) {
            checkCancellation(isCancelled)
            if (failure is CancellationException || failure is InterruptedException) throw failure
            val readFailure = readFailure("热点配置", failure)
            if (mayEnableHotspot) {
                throw readFailure
            }
            return manualFallback(
                mayEnableHotspot,
                manualConfiguration,
                onStatus,
                isCancelled,
                backend,
                null,
                requireNotNull(readFailure.message),
            )
        }
        checkCancellation(isCancelled)
        // WEP or unrecognised key management is an error with no manual fallback, even on
        // read-only releases.
        if (
            stored?.security == StoredSecurity.WEP ||
            stored?.security == StoredSecurity.UNSUPPORTED
        ) {
            throw HotspotException("系统热点使用不支持的加密方式，请在系统热点设置中改为开放或 WPA2")
        }
        val usable = usableConfiguration(stored)
        if (usable != null) {
            onStatus(message)
            checkCancellation(isCancelled)
            return usable
        }
        // A complete but unusable configuration is an error; a missing or masked one falls back to manual input
        val malformed = stored?.ssid?.isNotBlank() == true &&
            (
                stored.security != StoredSecurity.WPA_PSK ||
                    (!stored.password.isNullOrEmpty() && stored.password != "*")
                )
        if (malformed) {
            throw HotspotException("热点已开启，但名称或密码格式无效；请检查系统热点设置")
        }
        return manualFallback(
                mayEnableHotspot,
                manualConfiguration,
                onStatus,
                isCancelled,
                backend,
                stored,
                "热点已开启，但系统未提供完整可用的热点配置",
            )
    }

    /**
     * Polls only while the state is ENABLING or DISABLING and returns any other state, including
     * FAILED and UNKNOWN, at once.
     */
    private fun awaitStableApState(
        onStatus: (String) -> Unit,
        isCancelled: () -> Boolean,
        backend: Backend,
        deadline: Long,
        mayEnableHotspot: Boolean,
    ): ApState {
        checkCancellation(isCancelled)
        onStatus("正在读取车机热点状态")
        var state = readApState(backend, isCancelled)
        if (state == ApState.ENABLING || state == ApState.DISABLING) {
            onStatus("正在等待系统热点切换完成…")
            while (state == ApState.ENABLING || state == ApState.DISABLING) {
                waitForChange(deadline, backend, mayEnableHotspot, isCancelled)
                state = readApState(backend, isCancelled)
            }
        }
        checkCancellation(isCancelled)
        return state
    }

    /**
     * SSID must be non-blank, free of NUL, and at most 32 UTF-8 bytes; eleven three-byte
     * characters make 33 bytes and are rejected. WPA needs 8 to 63 printable ASCII characters or
     * exactly 64 hex digits, so a 64-character non-hex password fails both tests.
     */
    internal fun usableConfiguration(stored: StoredConfiguration?): Configuration? {
        val ssid = stored?.ssid ?: return null
        if (ssid.isBlank() || ssid.any { it == '\u0000' }) return null
        if (ssid.toByteArray(Charsets.UTF_8).size > 32) return null
        return when (stored.security) {
            StoredSecurity.OPEN -> Configuration(ssid, "", ManualHotspotSecurity.OPEN)
            StoredSecurity.WPA_PSK -> {
                val password = stored.password ?: return null
                val validPassphrase =
                    password.length in 8..63 && password.all { it.code in 0x20..0x7E }
                val validPsk =
                    password.length == 64 &&
                        password.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
                if (validPassphrase || validPsk) {
                    Configuration(ssid, password, ManualHotspotSecurity.WPA2)
                } else {
                    null
                }
            }
            StoredSecurity.WEP, StoredSecurity.UNSUPPORTED -> null
        }
    }

    /**
     * Uses SecureRandom to draw 4 hex characters for the SSID suffix and 16 characters from a
     * 57-character alphabet without I, O, l, 0 or 1. The 16-character password always passes the 8
     * to 63 passphrase check.
     */
    private fun newConfiguration(): Configuration {
        val random = SecureRandom()
        val suffixAlphabet = "0123456789ABCDEF"
        val passwordAlphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
        val suffix = CharArray(4) { suffixAlphabet[random.nextInt(suffixAlphabet.length)] }.concatToString()
        val password = CharArray(16) { passwordAlphabet[random.nextInt(passwordAlphabet.length)] }.concatToString()
        return Configuration(
            ssid = "DiPlay-Lynk-$suffix",
            password = password,
            security = ManualHotspotSecurity.WPA2,
        )
    }

    /**
     * Reaches hidden WifiManager methods by reflection. lastConfiguration holds the
     * WifiConfiguration read by the latest configuration() call, so configuration() must run
     * before enableHotspot for that object to be reused.
     */
    internal class PlatformBackend(private val wifi: WifiManager) : Backend {
        private var lastConfiguration: WifiConfiguration? = null

        override fun wifiState(): WifiState =
            when (wifi.wifiState) {
                WifiManager.WIFI_STATE_ENABLED -> WifiState.ENABLED
                WifiManager.WIFI_STATE_ENABLING -> WifiState.ENABLING
                WifiManager.WIFI_STATE_DISABLING -> WifiState.DISABLING
                WifiManager.WIFI_STATE_DISABLED -> WifiState.DISABLED
                else -> WifiState.UNKNOWN
            }

        // Values of the hidden WifiManager.WIFI_AP_STATE_* constants
        override fun apState(): ApState =
            when ((invoke("getWifiApState") as? Number)?.toInt()) {
                // A non-numeric result or any other value maps to UNKNOWN.
                11 -> ApState.DISABLED
                12 -> ApState.ENABLING
                13 -> ApState.ENABLED
                10 -> ApState.DISABLING
                14 -> ApState.FAILED
                else -> ApState.UNKNOWN
            }

        /**
         * Records the result even when it is null, so a later enableHotspot never reuses a
         * configuration from an older read.
         */
        override fun configuration(): StoredConfiguration? {
            val configuration = invoke("getWifiApConfiguration") as? WifiConfiguration
            lastConfiguration = configuration
            return configuration?.storedConfiguration()
        }

        /**
         * Checks run in order: any non-empty WEP key wins, then either WPA flag, then open. The
         * key set {NONE} is OPEN, while {NONE, WPA_PSK} is WPA_PSK because the WPA test comes
         * first.
         */
        private fun WifiConfiguration.storedConfiguration(): StoredConfiguration {
            val keys = allowedKeyManagement
            val hasWep = wepKeys?.any { !it.isNullOrEmpty() } == true
            val security =
                when {
                    hasWep -> StoredSecurity.WEP
                    // 4 is the hidden KeyMgmt.WPA2_PSK
                    keys[WifiConfiguration.KeyMgmt.WPA_PSK] ||
                        keys[4] -> StoredSecurity.WPA_PSK
                    keys.isEmpty || (keys.cardinality() == 1 && keys[WifiConfiguration.KeyMgmt.NONE]) ->
                        StoredSecurity.OPEN
                    else -> StoredSecurity.UNSUPPORTED
                }
            return StoredConfiguration(SSID, preSharedKey, security)
        }

        /**
         * A false return from the platform passes through as false; thrown errors become
         * HotspotException with the modifying-call messages.
         */
        override fun setWifiEnabled(enabled: Boolean): Boolean =
            platformCall {
                wifi.setWifiEnabled(enabled)
            }

        /**
         * Data-class equality decides reuse: the last read object is passed back unchanged when it
         * maps to exactly the requested Configuration, so fields the mapping does not carry keep
         * their values.
         */
        override fun enableHotspot(configuration: Configuration): Boolean {
            val existing = lastConfiguration
            val wifiConfiguration =
                if (
                    existing != null &&
                    usableConfiguration(existing.storedConfiguration()) == configuration
                ) {
                    existing
                } else {
                    WifiConfiguration().apply {
                        SSID = configuration.ssid
                        if (configuration.security == ManualHotspotSecurity.OPEN) {
                            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                        } else {
                            // 4 is the hidden KeyMgmt.WPA2_PSK
                            allowedKeyManagement.set(4)
                            preSharedKey = configuration.password
                        }
                    }
                }
            return platformCall {
                val method =
                    WifiManager::class.java.getMethod(
                        "setWifiApEnabled",
                        WifiConfiguration::class.java,
                        Boolean::class.javaPrimitiveType,
                    )
                // Any result that is not Boolean true counts as refusal.
                method.invoke(wifi, wifiConfiguration, true) as? Boolean == true
            }
        }

        /**
         * elapsedRealtime is monotonic, so wall-clock changes do not move the deadline.
         */
        override fun nowMillis(): Long = SystemClock.elapsedRealtime()

        override fun sleep(millis: Long) = Thread.sleep(millis)

        /**
         * Calls a no-argument WifiManager method by name, with failures reported as read errors.
         */
        private fun invoke(name: String): Any? =
            platformCall(readOnly = true) {
                WifiManager::class.java.getMethod(name).invoke(wifi)
            }

        /**
         * Unwraps InvocationTargetException so a SecurityException raised inside a reflected
         * method is recognised. The message depends on whether the call only reads and whether
         * permission was denied, and the exception class is always appended.
         */
        private fun <T> platformCall(
            readOnly: Boolean = false,
            operation: () -> T,
        ): T {
            try {
                return operation()
            } catch (failure: Throwable) {
                val cause =
                    if (failure is InvocationTargetException) {
                        failure.targetException
                    } else {
                        failure
                    }
                val message =
                    when {
                        cause is SecurityException && readOnly -> "系统未授权读取热点信息，请在车机系统热点设置中检查"
                        cause is SecurityException -> "系统未授权修改热点，请在车机设置中开启热点"
                        !readOnly -> "车机未开放标准热点接口，请在系统设置中手动开启热点"
                        else -> "车机未开放可用的热点读取接口，请在车机系统热点设置中检查"
                    }
                throw HotspotException(
                    "$message（${cause.javaClass.simpleName}）",
                    permissionDenied = cause is SecurityException,
                )
            }
        }
    }
}
