/*
 * Pushes turn-by-turn guidance to a bound platform navigation service, driven by snapshots the
 * caller supplies. Every public call is posted to a single-thread scheduled worker, so the
 * bridge's mutable state is only touched on that thread. start binds through a Backend, update
 * stores the newest Snapshot and flushes it, and close releases everything once. prepare turns a
 * Snapshot into a Guidance or null; flush sends a Guidance only when it differs from the last one
 * sent, and clears guidance this bridge placed when prepare returns null. Any failure marks the
 * bridge failed for good and releases the backend.
 */
package com.evvelin.xcertplay.legacy

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.IInterface
import dalvik.system.PathClassLoader
import java.io.Closeable
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The default worker is one daemon thread shared by every instance, so tasks from different
 * bridges run one after another. Only closed is read off the worker, which is why it alone is
 * atomic.
 */
internal class LegacyLynkNavigationBridge(
    private val backend: Backend,
    private val diagnostic: (String) -> Unit = {},
    private val worker: ScheduledExecutorService = sharedWorker
) : Closeable {
    constructor(context: Context, diagnostic: (String) -> Unit = {}) : this(
        PlatformBackend(context),
        diagnostic
    )

    private val closed = AtomicBoolean()
    private var started = false
    // Terminal: once set, start, update and connection callbacks do nothing, and nothing resets
    // it.
    private var failed = false
    private var available = false
    private var latest: Snapshot? = null
    private var submitted: Guidance? = null
    // True only while guidance sent by this bridge may still be shown, so clearing never removes
    // guidance this bridge did not place.
    private var ownsGuidance = false
    // Pending timeout task; at most one is armed at a time.
    private var deadline: ScheduledFuture<*>? = null

    // A second call, or a call after failure, is ignored. The backend callback re-posts
    // connectionChanged so it runs on the worker, and the direct call handles a service that is
    // already ready or arms the timeout.
    fun start() = post {
        if (started || failed) return@post
        started = true
        try {
            backend.start { post(::connectionChanged) }
            connectionChanged()
        } catch (failure: Throwable) {
            fail(failure)
        }
    }

    // The snapshot is kept even before start, so the first ready connection flushes it.
    fun update(snapshot: Snapshot) = post {
        latest = snapshot
        if (started && !failed) flush()
    }

    // compareAndSet makes close run once. It calls worker.execute directly because post drops work
    // once closed is set; tasks posted earlier check closed again and skip.
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        worker.execute {
            latest = null
            releaseBackend()
        }
    }

    // On disconnect, submitted is cleared so the same guidance is sent again after reconnecting.
    // The timeout task sets failed and releases directly rather than through fail, so the reported
    // reason stays timeout.
    private fun connectionChanged() {
        if (failed) return
        try {
            if (!backend.isReady()) {
                if (available) report("$EVENT_PREFIX unavailable reason=disconnected")
                available = false
                submitted = null
                // Give up if the service does not become ready within the timeout.
                if (deadline == null) {
                    deadline = worker.schedule({
                        if (!closed.get() && !available) {
                            report("$EVENT_PREFIX unavailable reason=timeout")
                            failed = true
                            releaseBackend()
                        }
                    }, 10, TimeUnit.SECONDS)
                }
                return
            }
            // Passing false lets an already running timeout finish instead of interrupting it.
            deadline?.cancel(false)
            deadline = null
            if (!available) report("$EVENT_PREFIX ready")
            available = true
            flush()
        } catch (failure: Throwable) {
            fail(failure)
        }
    }

    // Returns quietly when there is no snapshot yet or the service is not ready; the next
    // connection change or update retries.
    private fun flush() {
        val snapshot = latest ?: return
        try {
            if (!backend.isReady()) return
            val next = prepare(snapshot)
            // Data class equality stops resending: two updates that prepare to the same Guidance
            // produce one submit.
            if (next == null) clearOwned() else if (next != submitted) {
                // Set before submit, so if submit throws, releaseBackend still tries to clear what
                // may have been shown.
                ownsGuidance = true
                backend.submit(next)
                submitted = next
                report("$EVENT_PREFIX submitted")
            }
        } catch (failure: Throwable) {
            fail(failure)
        }
    }

    private fun clearOwned() {
        if (!ownsGuidance) return
        backend.clear()
        ownsGuidance = false
        submitted = null
        report("$EVENT_PREFIX clear_requested")
    }

    // Reflective calls wrap SDK exceptions in InvocationTargetException, so the cause is unwrapped
    // first. For example a missing SDK class in PlatformBackend.start gives sdk_missing, while a
    // false bindService result throws IllegalStateException and gives sdk_error.
    private fun fail(failure: Throwable) {
        if (failed) return
        failed = true
        val cause = (failure as? InvocationTargetException)?.targetException ?: failure
        val reason = when (cause) {
            is ClassNotFoundException, is NoClassDefFoundError -> "sdk_missing"
            is SecurityException -> "permission"
            else -> "sdk_error"
        }
        report("$EVENT_PREFIX unavailable reason=$reason")
        releaseBackend()
    }

    // The finally block resets state and closes the backend even when clearing throws; errors from
    // either step are only reported, never rethrown.
    private fun releaseBackend() {
        deadline?.cancel(false)
        deadline = null
        try {
            if (ownsGuidance && backend.isReady()) clearOwned()
        } catch (_: Throwable) {
            report("$EVENT_PREFIX unavailable reason=clear_failed")
        } finally {
            ownsGuidance = false
            submitted = null
            available = false
            try {
                backend.close()
            } catch (_: Throwable) {
                report("$EVENT_PREFIX unavailable reason=release_failed")
            }
        }
    }

    private inline fun post(crossinline action: () -> Unit) {
        // closed is checked both before queueing and when the task runs, so work queued before
        // close is skipped.
        if (!closed.get()) worker.execute { if (!closed.get()) action() }
    }

    // Listener exceptions are swallowed so a faulty diagnostic cannot trigger fail or interrupt a
    // release.
    private fun report(event: String) {
        try {
            diagnostic(event)
        } catch (_: Throwable) {
        }
    }

    // Raw caller input; prepare rejects the snapshot when a required field is null or out of
    // range.
    data class Snapshot(
        val active: Boolean,
        val routeState: Int? = null,
        val appleType: Int? = null,
        val drivingSide: Int? = null,
        val currentRoad: String = "",
        val afterRoad: String = "",
        val road: String = "",
        val distanceMeters: Int? = null,
        val remainingMeters: Long? = null,
        val remainingSeconds: Long? = null,
        val arrivalEpochSeconds: Long? = null
    )

    // Values prepare has already validated to fit in Int.
    data class Guidance(
        val arrow: Int,
        val road: String,
        val nextMeters: Int,
        val remainingMeters: Int,
        val remainingSeconds: Int
    )

    // Callers check isReady before submit or clear; connectionChanged may be invoked from any
    // thread.
    interface Backend : Closeable {
        fun start(connectionChanged: () -> Unit)
        fun isReady(): Boolean
        fun submit(guidance: Guidance)
        fun clear()
    }

    // binder and changed are volatile because service callbacks arrive on another thread while
    // isReady runs on the worker; bindingLock orders those callbacks against close, so after close
    // they return before storing a binder.
    private class PlatformBackend(context: Context) : Backend {
        private val app = context.applicationContext ?: context
        private val bindingLock = Any()
        private val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                synchronized(bindingLock) {
                    if (stopped) return
                    binder = service
                }
                changed()
            }
            override fun onServiceDisconnected(name: ComponentName) {
                synchronized(bindingLock) {
                    if (stopped) return
                    binder = null
                }
                changed()
            }
        }
        @Volatile private var binder: IBinder? = null
        @Volatile private var changed: () -> Unit = {}
        private var stopped = false
        private var bound = false
        private var loader: ClassLoader? = null
        private lateinit var turnType: Class<*>
        private lateinit var navigationType: Class<*>
        private var navigation: Any? = null
        private var resolvedBinder: IBinder? = null

        override fun start(connectionChanged: () -> Unit) {
            changed = connectionChanged
            // Fall back to the system framework jar when the SDK is not bundled with the app.
            val sdk = try {
                Class.forName(INTERACTION, true, app.classLoader)
            } catch (missing: ClassNotFoundException) {
                val jar = File("/system/framework/ecarx.adapterapi.jar")
                if (!jar.isFile) throw missing
                Class.forName(INTERACTION, true, PathClassLoader(jar.path, app.classLoader))
            }
            // Turn and INavigationDI are loaded from the SDK class's own loader, whether it came
            // from the app or the framework jar.
            loader = sdk.classLoader
            turnType = Class.forName(BEANS + ".Turn", true, loader)
            navigationType = Class.forName(BEANS + ".INavigationDI", true, loader)
            val service = Intent()
                .setComponent(ComponentName(
                    "com.ecarx.dim_interaction",
                    "com.ecarx.dim_interaction.server.DiServer"
                ))
                .setAction("${app.packageName}.DIM_NAVIGATION")
                .putExtra("app_type", "com.ecarx.di_server")
            // The stopped check under the lock keeps a close() that happens first from being
            // followed by a fresh bind. A false bindService result throws, which fail() reports as
            // sdk_error; close() still unbinds it, as the platform asks.
            synchronized(bindingLock) {
                check(!stopped)
                val accepted = app.bindService(service, connection, Context.BIND_AUTO_CREATE)
                bound = true
                check(accepted) { FAILURE }
            }
        }

        /**
         * The resolved navigation object is cached per binder; an identity check re-resolves it
         * after a reconnect brings a new binder. An unknown descriptor throws
         * IllegalStateException, which fail reports as sdk_error.
         */
        override fun isReady(): Boolean {
            val current = binder ?: return false
            if (!current.isBinderAlive) return false
            // The service exposes navigation either directly or through the adapter interface.
            if (resolvedBinder !== current || navigation == null) {
                navigation = when (current.interfaceDescriptor) {
                BEANS + ".INavigationDI" ->
                    sdkInterface("INavigationDI", current)
                BEANS + ".IAdapterDI" -> {
                    val adapter = sdkInterface("IAdapterDI", current)
                    Class.forName(BEANS + ".IAdapterDI", true, loader)
                        .getMethod("getINavigationDI")
                        .invoke(adapter)
                }
                else -> error("Unsupported navigation service interface")
                }
                resolvedBinder = current
            }
            // Readiness is judged on the resolved interface's binder, which on the adapter path
            // can differ from the connected binder.
            return (navigation as? IInterface)?.asBinder()?.isBinderAlive == true
        }

        /**
         * Calls the static asInterface of the SDK's Stub class, hence the null receiver.
         */
        private fun sdkInterface(name: String, current: IBinder): Any =
            Class.forName("$BEANS.$name\$Stub", true, loader)
                .getMethod("asInterface", IBinder::class.java)
                .invoke(null, current)

        override fun submit(guidance: Guidance) {
            // isReady also re-resolves navigation if the binder changed since the last call.
            check(isReady())
            TurnSender(
                checkNotNull(navigation),
                turnType,
                navigationType
            ).submit(guidance)
        }

        override fun clear() {
            check(isReady())
            TurnSender(
                checkNotNull(navigation),
                turnType,
                navigationType
            ).clear()
        }

        /**
         * After this, binder is null, so isReady returns false, and unbindService runs at most
         * once.
         */
        override fun close() {
            synchronized(bindingLock) {
                if (stopped) return
                stopped = true
                binder = null
                changed = {}
                navigation = null
                resolvedBinder = null
                if (bound) {
                    bound = false
                    app.unbindService(connection)
                }
            }
        }

        private companion object {
            const val INTERACTION = "com.ecarx.xui.adaptapi.diminteraction.DimInteraction"
            const val BEANS = "com.ecarx.dim_interaction.bussiness.bean"
            const val FAILURE = "Navigation service unavailable"
        }
    }

    // Every call goes through reflection by method name, so a name that does not match the SDK
    // throws NoSuchMethodException, which fail reports as sdk_error.
    internal class TurnSender(
        private val target: Any,
        private val turnType: Class<*>,
        private val navigationType: Class<*>
    ) {
        fun submit(guidance: Guidance) {
            // Distances and time are sent as decimal strings, for example nextMeters 250 becomes
            // "250".
            val turn = turnType.getConstructor().newInstance()
            set(turn, "setTurnState", Int::class.java, 1)
            set(turn, "setArrow2", Int::class.java, guidance.arrow)
            set(turn, "setStreetName3", String::class.java, guidance.road)
            set(turn, "setDistanceToNextGuidance9", String::class.java, guidance.nextMeters.toString())
            set(turn, "setDistance5", String::class.java, guidance.remainingMeters.toString())
            set(turn, "setTimeEstimated7", String::class.java, guidance.remainingSeconds.toString())
            send(turn)
        }

        fun clear() {
            val turn = turnType.getConstructor().newInstance()
            set(turn, "setTurnState", Int::class.java, 3)
            send(turn)
        }

        private fun set(turn: Any, name: String, argumentType: Class<*>, value: Any) {
            turnType.getMethod(name, argumentType).invoke(turn, value)
        }

        private fun send(turn: Any) {
            navigationType.getMethod("turnByTurn", turnType).invoke(target, turn)
        }
    }

    companion object {
        private const val EVENT_PREFIX = "lynk navigation"
        /**
         * Created on first use and never shut down; the daemon flag keeps it from blocking process
         * exit.
         */
        private val sharedWorker: ScheduledExecutorService by lazy {
            Executors.newSingleThreadScheduledExecutor { task ->
                Thread(task, "diplay-lynk-navigation").apply { isDaemon = true }
            }
        }

        /**
         * Example: active, routeState 1, appleType 2, distanceMeters 300, remainingMeters 5000,
         * remainingSeconds 600, afterRoad blank and road " Main St " give Guidance(6, "Main St",
         * 300, 5000, 600). A null result makes flush clear guidance this bridge placed.
         */
        internal fun prepare(snapshot: Snapshot): Guidance? {
            if (!snapshot.active) return null
            val state = snapshot.routeState
            if (state != 1 && state != 6) return null
            // Only this routeState and type pair skips arrowFor; it uses arrow -1 and a fixed
            // label when every road name is blank.
            val synthesizePreview = state == 6 && snapshot.appleType == 11
            val arrow = if (synthesizePreview) -1 else arrowFor(snapshot.appleType, snapshot.drivingSide) ?: return null
            val next = snapshot.distanceMeters?.takeIf { it >= 0 } ?: return null
            // The range check precedes toInt so large values cannot wrap; 3000000000 yields null
            // instead of a negative Int.
            val remaining = snapshot.remainingMeters?.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt()
                ?: return null
            val eta = snapshot.remainingSeconds?.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt()
                ?: return null
            val afterRoad = cleanRoad(snapshot.afterRoad)
            // Road preference is afterRoad, then road, then currentRoad, each cleaned first.
            val displayRoad = afterRoad.ifEmpty {
                cleanRoad(snapshot.road).ifEmpty {
                    cleanRoad(snapshot.currentRoad).ifEmpty { if (synthesizePreview) "前往路线" else "" }
                }
            }
            return Guidance(arrow, displayRoad, next, remaining, eta)
        }

        /**
         * Unlisted types give null, which makes prepare return null. Types 4, 18 and 26 depend on
         * drivingSide: 0 gives 2, 1 gives 3, any other value gives null.
         */
        internal fun arrowFor(type: Int?, drivingSide: Int?): Int? = when (type) {
            null -> null
            1, 20, 47, 49 -> 7
            2, 21, 48, 50 -> 6
            3, 5 -> 1
            6, 19 -> 15
            10, 12, 24, 25, 27 -> 17
            14, 53 -> 10
            13, 52 -> 11
            23 -> 12
            22 -> 19
            15, 16, 17 -> 18
            4, 18, 26 -> when (drivingSide) { 0 -> 2; 1 -> 3; else -> null }
            7, in 28..46 -> 29
            else -> null
        }

        // Drops control characters and keeps at most 120 UTF-8 bytes of whole code points.
        private fun cleanRoad(value: String): String {
            val output = StringBuilder()
            var usedBytes = 0
            var index = 0
            while (index < value.length) {
                val codePoint = Character.codePointAt(value, index)
                index += Character.charCount(codePoint)
                if (Character.isISOControl(codePoint)) continue
                val text = String(Character.toChars(codePoint))
                val size = text.toByteArray(Charsets.UTF_8).size
                // Stops at the first code point that does not fit: with 119 bytes used, a 3-byte
                // character ends the loop even if shorter ones follow.
                if (usedBytes + size > 120) break
                output.append(text)
                usedBytes += size
            }
            // Trimming happens after the byte cut, so the result can be shorter than 120 bytes.
            return output.toString().trim()
        }
    }
}
