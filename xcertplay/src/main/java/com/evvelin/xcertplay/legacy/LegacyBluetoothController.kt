/*
 * Brings the default Bluetooth adapter to the ON state on a background thread. It polls the state,
 * asks once to enable the adapter when it is off, and stops on a timeout or on cancellation. The
 * public ensureReady checks the thread and cancellation, then builds a PlatformBackend after a
 * permission check. The internal overload runs the polling loop against the Backend interface.
 * Elapsed time is measured from the backend's clock, and each wait lasts at most 250 ms. A thread
 * interrupt is turned into a CancellationException, with the interrupt flag set again.
 */
package com.evvelin.xcertplay.legacy

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CancellationException

internal object LegacyBluetoothController {
    internal enum class State {
        OFF,
        TURNING_ON,
        ON,
        TURNING_OFF,
        UNKNOWN,
    }

    /**
     * The loop reads time, sleeps and touches the adapter only through this interface, so a fake
     * clock and fake state can drive it.
     */
    internal interface Backend {
        fun state(): State
        fun enable(): Boolean
        fun nowMillis(): Long
        @Throws(InterruptedException::class)
        fun sleep(millis: Long)
        val canEnable: Boolean
    }

    internal class BluetoothException(message: String) : IllegalStateException(message)

    /**
     * Any exception, such as a missing permission or no adapter, yields false instead of
     * propagating.
     */
    fun isReady(context: Context): Boolean = try {
        backend(context).state() == State.ON
    } catch (e: Exception) {
        false
    }

    fun ensureReady(
        context: Context,
        onStatus: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false },
        timeoutMillis: Long = 10_000,
    ) {
        // The loop blocks in sleep for up to the whole timeout, so a call on the main thread fails
        // here with IllegalStateException.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "蓝牙准备必须在后台线程执行"
        }
        if (isCancelled() || Thread.currentThread().isInterrupted) {
            throw CancellationException("蓝牙准备已取消")
        }
        ensureReady(backend(context), onStatus, isCancelled, timeoutMillis)
    }

    internal fun ensureReady(
        backend: Backend,
        onStatus: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false },
        timeoutMillis: Long = 10_000,
    ) {
        // A zero or negative timeout throws IllegalArgumentException before any adapter access.
        require(timeoutMillis > 0)
        val startedAt = backend.nowMillis()
        // Enable is requested at most once per call; if the adapter then stays OFF, the loop just
        // polls until the timeout.
        var requestedEnable = false
        // Starting from null makes the first TURNING_ON or TURNING_OFF report a status; repeats of
        // the same state stay silent.
        var lastState: State? = null

        try {
            while (true) {
                checkCancellation(isCancelled)
                val state = backend.state()
                checkCancellation(isCancelled)
                // The deadline is checked for every state except ON, so a ready adapter returns
                // even after the time has run out.
                if (state != State.ON) remaining(timeoutMillis, backend, startedAt)
                when (state) {
                    State.ON -> {
                        onStatus("车机蓝牙已就绪")
                        return
                    }
                    // An unknown state fails at once rather than waiting for the timeout.
                    State.UNKNOWN -> throw BluetoothException("无法读取车机蓝牙状态，请稍后重试或检查系统设置")
                    State.OFF -> if (!requestedEnable) {
                        if (!backend.canEnable) {
                            throw BluetoothException("系统不允许自动开启蓝牙，请在车机设置中开启")
                        }
                        onStatus("正在开启车机蓝牙…")
                        checkCancellation(isCancelled)
                        remaining(timeoutMillis, backend, startedAt)
                        if (!backend.enable()) {
                            throw BluetoothException("系统暂未接受开启蓝牙，请稍后重试或在车机设置中开启")
                        }
                        requestedEnable = true
                        lastState = state
                        // Skips the sleep so the state is read again right after the request.
                        continue
                    }
                    State.TURNING_ON -> if (state != lastState) onStatus("正在等待车机蓝牙开启…")
                    State.TURNING_OFF -> if (state != lastState) {
                        onStatus("正在等待车机蓝牙关闭完成…")
                    }
                }
                lastState = state
                checkCancellation(isCancelled)
                // Example: with a 10000 ms timeout and 9900 ms elapsed, this sleeps 100 ms; the
                // next pass finds 0 remaining and throws the timeout error.
                val sleep = minOf(250L, remaining(timeoutMillis, backend, startedAt))
                backend.sleep(sleep)
            }
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            throw CancellationException("蓝牙准备已取消").apply { initCause(error) }
        }
    }

    private fun checkCancellation(isCancelled: () -> Boolean) {
        if (isCancelled() || Thread.currentThread().isInterrupted) {
            throw CancellationException("蓝牙准备已取消")
        }
    }

    /**
     * Returns the milliseconds left, always positive; at or past the deadline it throws instead.
     */
    private fun remaining(timeoutMillis: Long, backend: Backend, startedAt: Long): Long {
        val value = timeoutMillis - (backend.nowMillis() - startedAt)
        if (value <= 0) throw BluetoothException("蓝牙准备超时，请稍后重试或检查车机蓝牙设置")
        return value
    }

    private fun backend(context: Context): Backend {
        checkPermission(context)
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw BluetoothException("未找到标准蓝牙适配器，请检查车机蓝牙设置")
        // Uses the application context when there is one, otherwise the given context.
        return PlatformBackend(context.applicationContext ?: context, adapter)
    }

    private fun checkPermission(context: Context) {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S); earlier versions
        // skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("请允许蓝牙权限后重试")
        }
    }

    private class PlatformBackend(
        private val context: Context,
        private val adapter: BluetoothAdapter,
    ) : Backend {
        /**
         * False from API 33 (TIRAMISU) on, so ensureReady reports the not-allowed error instead of
         * calling enable.
         */
        override val canEnable get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU

        override fun state(): State {
            checkPermission(context)
            return try {
                // Any adapter value outside the four known constants maps to UNKNOWN, which
                // ensureReady treats as fatal.
                when (adapter.state) {
                    BluetoothAdapter.STATE_OFF -> State.OFF
                    BluetoothAdapter.STATE_TURNING_ON -> State.TURNING_ON
                    BluetoothAdapter.STATE_ON -> State.ON
                    BluetoothAdapter.STATE_TURNING_OFF -> State.TURNING_OFF
                    else -> State.UNKNOWN
                }
            } catch (error: SecurityException) {
                // Rethrows with the user-facing message and keeps the original exception as the
                // cause.
                throw SecurityException("请允许蓝牙权限后重试", error)
            }
        }

        @Suppress("DEPRECATION", "MissingPermission")
        override fun enable(): Boolean {
            checkPermission(context)
            if (!canEnable) return false
            return try {
                adapter.enable()
            } catch (error: SecurityException) {
                throw SecurityException("请允许蓝牙权限后重试", error)
            }
        }

        /**
         * elapsedRealtime is monotonic, so wall-clock changes do not shorten or stretch the
         * timeout.
         */
        override fun nowMillis() = SystemClock.elapsedRealtime()

        @Throws(InterruptedException::class)
        override fun sleep(millis: Long) = Thread.sleep(millis)
    }
}
