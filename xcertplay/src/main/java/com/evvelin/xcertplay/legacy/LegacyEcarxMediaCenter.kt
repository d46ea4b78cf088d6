/*
 * Bridges the app's own playback into a car media-center service that is reached through an SDK
 * loaded by reflection. Callers push track state with update, and one executor runs every backend
 * step in order. activate builds a Backend through the factory and connects it. Each ready event
 * registers a client to get a token, and publish then claims the source with requestPlay and sends
 * metadata or progress. The service calls back through Client, which reads the latest Snapshot and
 * forwards only media key actions. Fields without @Volatile are only touched inside submitted
 * tasks, so correctness relies on the executor running tasks one at a time, as the default
 * single-thread worker does.
 */
package com.evvelin.xcertplay.legacy

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.view.KeyEvent
import dalvik.system.DexClassLoader
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * backendFactory is called on the executor with the internal Client. shutdownExecutor runs at the
 * end of close, after the release task is queued. elapsedRealtime can be injected so the claim
 * throttle can run on a fake clock.
 */
internal class LegacyEcarxMediaCenter(
    private val backendFactory: (Client) -> Backend,
    private val onMediaAction: (Int) -> Unit,
    private val onDiagnostic: (String) -> Unit,
    private val executor: Executor,
    private val shutdownExecutor: () -> Unit = {},
    private val elapsedRealtime: () -> Long = SystemClock::elapsedRealtime
) : Closeable {
    // Immutable copy of the current track state. Each field is nullable so an unknown value stays
    // distinct from zero or false, and data-class equality lets publish skip a snapshot equal to
    // the one last accepted.
    data class Snapshot(
        val title: String? = null,
        val artist: String? = null,
        val album: String? = null,
        val playing: Boolean? = null,
        val durationMs: Long? = null,
        val positionMs: Long? = null
    ) {
        // Same track and state; only the playback position may differ.
        fun sameMedia(other: Snapshot) =
            title == other.title && artist == other.artist && album == other.album &&
                playing == other.playing && durationMs == other.durationMs
    }

    // Reason a caller asked to claim the media source. PLAYBACK is skipped when the source is
    // already held and publishing is allowed. LEARNING always claims, and it only selects the
    // source without sending metadata.
    private enum class Claim { PLAYBACK, LEARNING }

    // Read from any thread without the lock and written under lifecycle. Executor tasks re-check
    // both flags because a task may have been queued before close ran.
    @Volatile private var active = false
    @Volatile private var closed = false

    // Guards the active and closed transitions and serializes mediaAction against close, so
    // onMediaAction is not started once close has set closed.
    private val lifecycle = Any()
    // Written by update on the caller's thread and read by executor tasks and by SDK callbacks
    // through Client, hence volatile.
    @Volatile private var snapshot = Snapshot()
    // The snapshot the service last accepted. Null forces the next publish to send full metadata
    // instead of only progress.
    private var lastPublished: Snapshot? = null
    private var backend: Backend? = null
    // Registration result passed to every service call. tokenConnection records the connection it
    // was issued on, so a ready event from a different connection drops the token.
    private var token: Any? = null
    private var tokenConnection: Any? = null
    // sourceClaimed is true once requestPlay has succeeded for the current token. publishDenied
    // halts publishing after a rejection or an error until a reconnect, a successful registration
    // or an explicit claim clears it.
    private var sourceClaimed = false
    private var publishDenied = false
    // Pending claim reason, consumed by the next publish that has a token. lastExplicitClaimAt
    // holds the clock value of the last honored claim and drives the throttle.
    private var explicitClaim: Claim? = null
    private var lastExplicitClaimAt: Long? = null

    // Callback surface handed to the backend. Its methods may run on SDK threads, so it reads only
    // volatile state, takes the lock, or moves work onto the executor.
    private val client = object : Client {
        override fun snapshot(): Snapshot = snapshot

        // Returns false for an unknown key code, when inactive or closed, or when the callback
        // throws. The lock makes the check and the call atomic with respect to close.
        override fun mediaAction(action: Int): Boolean {
            synchronized(lifecycle) {
                if (!active || closed || action !in MEDIA_ACTIONS) return false
                return try {
                    onMediaAction(action)
                    true
                } catch (error: Exception) {
                    failure("callback", error)
                    false
                }
            }
        }

        // Runs when the service takes the source away. The claim is dropped and publishing stops
        // until an explicit claim or a reconnect. Clearing lastPublished makes the next accepted
        // publish resend full metadata.
        override fun mediaSourceLost() {
            submit {
                if (!active || closed) return@submit
                sourceClaimed = false
                publishDenied = true
                lastPublished = null
            }
        }
    }

    // Uses the application context and the shared daemon worker. No shutdownExecutor is passed, so
    // closing one center leaves the shared worker running.
    constructor(
        context: Context,
        onMediaAction: (Int) -> Unit,
        onDiagnostic: (String) -> Unit = {}
    ) : this(context.applicationContext, onMediaAction, onDiagnostic, mediaWorker)

    // Each backend the factory creates is a ReflectiveBackend bound to this context, and it
    // resolves its own SDK objects.
    private constructor(
        context: Context,
        onMediaAction: (Int) -> Unit,
        onDiagnostic: (String) -> Unit,
        worker: ExecutorService
    ) : this(
        backendFactory = { sdkClient -> ReflectiveBackend(context, sdkClient) },
        onMediaAction = onMediaAction,
        onDiagnostic = onDiagnostic,
        executor = worker
    )

    // Does nothing if already active or after close. The backend is built and connected on the
    // executor, so SDK loading failures reach the caller only as diagnostics, never as exceptions.
    fun activate() {
        synchronized(lifecycle) {
            if (closed || active) return
            active = true
        }
        submit {
            if (!active || closed) return@submit
            try {
                // The factory does the reflective class loading, so a missing or mismatched SDK
                // fails here and is caught below.
                val created = backendFactory(client)
                backend = created
                // If the center was closed while the factory ran, the new backend is released at
                // once instead of being connected.
                if (!active || closed) {
                    releaseBackend()
                    return@submit
                }
                diagnostic("connecting")
                // The callback may fire on any thread. The connection identity is captured when
                // the notification arrives and compared again on the executor, so a notification
                // that raced with a reconnect is dropped.
                created.connect { ready ->
                    val connection = created.connectionIdentity()
                    submit {
                        // Ignore stale notifications from an older backend or connection.
                        if (!active || closed || backend !== created ||
                            created.connectionIdentity() !== connection ||
                            (ready && connection == null)
                        ) {
                            return@submit
                        }
                        // A ready event with no connection identity was discarded above, since
                        // registration needs a live service.
                        if (ready) {
                            // A ready event from a different connection than the token's
                            // invalidates the token, so connected registers again. On the same
                            // connection the token is kept and connected returns without doing
                            // anything.
                            if (tokenConnection !== connection) {
                                token = null
                                lastPublished = null
                                sourceClaimed = false
                                lastExplicitClaimAt = null
                            }
                            connected(created)
                        } else {
                            // On disconnect all connection-bound state is reset. explicitClaim is
                            // kept, so a claim requested while disconnected is honored by the
                            // first publish after the next registration.
                            token = null
                            tokenConnection = null
                            lastPublished = null
                            publishDenied = false
                            sourceClaimed = false
                            lastExplicitClaimAt = null
                            diagnostic("disconnected")
                        }
                    }
                }
            } catch (error: Exception) {
                failure("connect", error)
                releaseBackend()
            } catch (error: LinkageError) {
                failure("sdk", error)
                releaseBackend()
            }
        }
    }

    // Stores a sanitized snapshot right away, even before activate, so the first publish after
    // registration sends the current state. Text is cut to MAX_TEXT characters and negative times
    // become unknown. For example, a durationMs of -1 becomes null, and a 600-character title
    // keeps its first 512.
    fun update(
        title: String?,
        artist: String?,
        album: String?,
        playing: Boolean?,
        durationMs: Long?,
        positionMs: Long?
    ) {
        if (closed) return
        snapshot = Snapshot(
            title = title?.take(MAX_TEXT),
            artist = artist?.take(MAX_TEXT),
            album = album?.take(MAX_TEXT),
            playing = playing,
            durationMs = durationMs?.takeIf { it >= 0L },
            positionMs = positionMs?.takeIf { it >= 0L }
        )
        // Publishing is queued so it runs in order with connection events. A burst of updates
        // queues several tasks, but each reads the latest snapshot, and an equal snapshot is
        // skipped.
        submit {
            if (!active || closed) return@submit
            backend?.let(::publish)
        }
    }

    // Asks for the source when local playback starts. The request is skipped when the source is
    // already held and publishing is allowed.
    fun onMediaPlaybackStarted() {
        requestExplicitClaim(Claim.PLAYBACK)
    }

    // Forces a claim and a source selection whatever the current claim state, subject to the
    // throttle in publish.
    fun requestControlForLearning() {
        requestExplicitClaim(Claim.LEARNING)
    }

    // The claim is stored even while there is no backend or token, and the first publish that has
    // a token consumes it. A newer request overwrites a pending one, and releaseBackend discards
    // it.
    private fun requestExplicitClaim(reason: Claim) {
        if (!active || closed) return
        submit {
            if (!active || closed) return@submit
            if (reason == Claim.PLAYBACK && sourceClaimed && !publishDenied) return@submit
            explicitClaim = reason
            backend?.let(::publish)
        }
    }

    // Registers once per token. Registration happens before the active check, so a registration
    // that races with close still leaves its token for releaseBackend to unregister.
    private fun connected(current: Backend) {
        if (token != null) return
        try {
            token = current.register()
            tokenConnection = current.registrationIdentity()
            diagnostic("registered")
            if (!active || closed || backend !== current) return
            publishDenied = false
            publish(current)
        } catch (error: Exception) {
            publishDenied = true
            failure("register", error)
        } catch (error: LinkageError) {
            publishDenied = true
            failure("sdk", error)
        }
    }

    // Runs one publishing step on the executor. It consumes a pending explicit claim, claims the
    // source with requestPlay if the source is not yet held, and then either only selects the
    // source or sends metadata or progress. Any rejection or exception sets publishDenied, which
    // halts later publishes until something resets it.
    private fun publish(current: Backend) {
        if (!active || closed || backend !== current) return
        val currentToken = token ?: return
        val requested = explicitClaim
        if (requested != null) {
            explicitClaim = null
            // With the 2000 ms interval, a claim at 10_000 after one honored at 9_000 is dropped,
            // while one at 11_500 passes. A clock that reads lower than the previous value never
            // throttles. A dropped claim is discarded, and this publish ends without sending
            // anything.
            val now = elapsedRealtime()
            // Throttle explicit claims that arrive in quick succession.
            lastExplicitClaimAt?.let { previous ->
                if (now >= previous && now - previous < EXPLICIT_CLAIM_INTERVAL_MS) {
                    return
                }
            }
            // An honored claim starts over: it clears the rejection, forgets the held source and
            // forces full metadata, so requestPlay is issued again below.
            lastExplicitClaimAt = now
            publishDenied = false
            sourceClaimed = false
            lastPublished = null
        }
        if (publishDenied) return
        val latest = snapshot
        // An equal snapshot was already accepted, so there is nothing to send. After an explicit
        // claim lastPublished is null, so a claim is never skipped here.
        if (latest == lastPublished) return

        if (!sourceClaimed) {
            // Without a claim request, a snapshot with no title, artist or album that is not
            // playing does not take the source.
            if (!latest.hasMedia() && requested == null) return
            try {
                // A false answer or an exception marks publishing denied, so requestPlay is not
                // retried until something resets the flag.
                if (!current.requestPlay(currentToken)) {
                    publishDenied = true
                    diagnostic("request_rejected")
                    return
                }
                sourceClaimed = true
                diagnostic("request_accepted")
            } catch (error: Exception) {
                publishDenied = true
                failure("request", error)
                return
            }
            // Re-checked after the call because close can change the flags from another thread
            // while requestPlay runs.
            if (!active || closed || backend !== current) return
        }

        try {
            // A learning claim, or a playback claim with nothing to show, only selects the source.
            // lastPublished stays null, so the next update sends full metadata.
            if (requested == Claim.LEARNING || (requested != null && !latest.hasMedia())) {
                current.selectSource(currentToken)
                return
            }
            val previous = lastPublished
            // When only the position changed, only progress is sent. If the position is also
            // unknown, the snapshot is recorded as published without any call. For example, the
            // same track at 30_000 and then at 31_000 ms sends updateProgress with 31_000.
            val accepted = if (previous != null && latest.sameMedia(previous)) {
                val position = latest.positionMs
                if (position == null) {
                    lastPublished = latest
                    return
                }
                current.updateProgress(currentToken, position)
                true
            } else {
                // A new track or state sends full metadata, and the backend's boolean answer
                // decides whether it counts as published.
                current.update(currentToken, latest)
            }
            if (accepted) {
                lastPublished = latest
                diagnostic("metadata_accepted")
            } else {
                publishDenied = true
                diagnostic("metadata_rejected")
            }
        } catch (error: Exception) {
            publishDenied = true
            failure("metadata", error)
        }
    }

    // Sets closed under the lock so no new mediaAction or activate proceeds. It then queues the
    // release before shutting the executor down, so the release runs on the worker after any tasks
    // already queued.
    override fun close() {
        synchronized(lifecycle) {
            if (closed) return
            closed = true
            active = false
        }
        submit { releaseBackend() }
        shutdownExecutor()
    }

    // Clears all backend-bound state before talking to the backend, so later tasks see no backend
    // even if unregister or close throws. close sits in finally, so it runs even when unregister
    // throws an Error.
    private fun releaseBackend() {
        val current = backend
        val ownToken = token
        backend = null
        token = null
        tokenConnection = null
        lastPublished = null
        sourceClaimed = false
        explicitClaim = null
        lastExplicitClaimAt = null
        if (current != null) {
            try {
                if (ownToken != null) {
                    try {
                        diagnostic(if (current.unregister(ownToken)) "unregistered" else "unregister_rejected")
                    } catch (error: Exception) {
                        failure("unregister", error)
                    }
                }
            } finally {
                try {
                    current.close()
                } catch (error: Exception) {
                    failure("close", error)
                }
            }
        }
    }

    // Tasks submitted after the executor is shut down are skipped silently, which is why every
    // task re-checks active and closed rather than relying on having been queued.
    private fun submit(block: () -> Unit) {
        try {
            executor.execute(block)
        } catch (ignored: RejectedExecutionException) {
            // The executor has already been shut down.
        }
    }

    // Diagnostics never throw back into media logic, because failures inside onDiagnostic are
    // swallowed.
    private fun diagnostic(stage: String) {
        runCatching { onDiagnostic("Ecarx media stage=$stage") }
    }

    // Reports only the simple class name of the underlying exception, unwrapping reflective
    // wrappers, and never includes its message. A name that does not match the identifier pattern
    // is reported as Exception.
    private fun failure(stage: String, error: Throwable) {
        val cause = (error as? InvocationTargetException)?.targetException ?: error
        val type = cause.javaClass.simpleName.takeIf { it.matches(Regex("[A-Za-z_$][A-Za-z0-9_$]*")) }
            ?: "Exception"
        runCatching { onDiagnostic("Ecarx media stage=$stage exception=$type") }
    }

    // Implemented by the center and passed to backendFactory. Backends use it to read the current
    // state and forward user actions, possibly from any thread.
    interface Client {
        fun snapshot(): Snapshot
        fun mediaAction(action: Int): Boolean
        fun mediaSourceLost()
    }

    // Contract between the center and the service adapter, called only on the executor. The center
    // calls connect once, register after each ready event that finds no token, then requestPlay,
    // selectSource, update and updateProgress with that token, and finally unregister and close
    // from releaseBackend.
    interface Backend : Closeable {
        @Throws(IOException::class, IllegalAccessException::class, NoSuchMethodException::class)
        fun connect(onConnection: (Boolean) -> Unit)

        /**
         * The center tells connections apart by reference. The default treats the backend itself
         * as one permanent connection.
         */
        fun connectionIdentity(): Any? = this

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            InstantiationException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        fun register(): Any

        /**
         * Identity of the connection the token was issued on. It is compared by reference against
         * connectionIdentity on later ready events.
         */
        fun registrationIdentity(): Any? = connectionIdentity()

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        fun requestPlay(token: Any): Boolean

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        fun selectSource(token: Any)

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            InstantiationException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        /**
         * Returns whether the service accepted the metadata. false makes the center stop
         * publishing.
         */
        fun update(token: Any, snapshot: Snapshot): Boolean

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        fun updateProgress(token: Any, positionMs: Long)

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        fun unregister(token: Any): Boolean
    }

    // Context wrapper given to the older API so the backend owns every service binding made
    // through it. Only the expected media-center intent may bind, the latest binder is captured
    // for direct calls, and close unbinds everything.
    private class OwnedBindingContext(base: Context) : ContextWrapper(base), Closeable {
        /**
         * Maps each caller's connection to the wrapper actually bound. Binding again with the same
         * connection replaces the wrapper, and the old wrapper's callbacks are then ignored.
         */
        private val connections = linkedMapOf<ServiceConnection, ServiceConnection>()
        private var closed = false
        /**
         * Binder from the most recent connect callback. call reads it without the lock, hence
         * volatile.
         */
        @Volatile var binder: IBinder? = null
            private set

        override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
            synchronized(this) {
                // Binding after close throws IllegalStateException, and any other intent throws
                // IllegalArgumentException.
                check(!closed) { "ECARX binding is closed" }
                require(
                    intent.action == "ecarx.xsf.MEDIA_CENTER_SERVICE" &&
                        intent.`package` == "ecarx.xsf.mediacenter"
                )
                lateinit var wrapper: ServiceConnection
                // Forwards callbacks only while this wrapper is still the registered one.
                wrapper = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName, service: IBinder) {
                        synchronized(this@OwnedBindingContext) {
                            if (closed || connections[connection] !== wrapper) return
                            binder = service
                            connection.onServiceConnected(name, service)
                        }
                    }

                    override fun onServiceDisconnected(name: ComponentName) {
                        synchronized(this@OwnedBindingContext) {
                            if (closed || connections[connection] !== wrapper) return
                            binder = null
                            connection.onServiceDisconnected(name)
                        }
                    }
                }
                connections[connection] = wrapper
                try {
                    // A false result becomes an IOException so the caller sees a failure. On any
                    // failure the entry is removed so close will not try to unbind that wrapper.
                    if (!super.bindService(intent, wrapper, flags)) {
                        throw IOException("ECARX media binding was rejected")
                    }
                    return true
                } catch (error: Exception) {
                    connections.remove(connection)
                    throw error
                }
            }
        }

        /**
         * Idempotent. It tries to unbind every wrapper even if some fail, then rethrows the last
         * failure. Callbacks that arrive later are ignored because closed is set.
         */
        override fun close() {
            synchronized(this) {
                if (closed) return
                closed = true
                binder = null
                val owned = connections.values.toList()
                connections.clear()
                var failure: Exception? = null
                owned.forEach { wrapper ->
                    try {
                        super.unbindService(wrapper)
                    } catch (error: Exception) {
                        failure = error
                    }
                }
                failure?.let { throw it }
            }
        }
    }

    // Adapts the service through reflection and picks one of three paths at construction: a direct
    // service binding, the newer SDK's shared readiness connection, or the older API with proxy
    // client and callback objects. Every service call goes through call, which wraps the current
    // binder as IMediaCenterSvc each time.
    private class ReflectiveBackend(
        private val context: Context,
        private val client: Client
    ) : Backend {
        /**
         * All class lookups happen eagerly in the initializers, so a missing or mismatched SDK
         * fails inside backendFactory rather than later.
         */
        private val apiClass = loadApi(context)
        private val loader = apiClass.classLoader ?: context.classLoader
        /**
         * Non-null only on the newer SDK. The check requires the implementation class to declare
         * its own init taking this callback type, and onAPIReady must exist, or construction
         * fails.
         */
        private val modernCallbackType = if (usesGkuiSdk()) {
            Class.forName("com.ecarx.sdk.openapi.ECarXApiClient\$Callback", true, loader).also { callback ->
                val implementation = Class.forName(
                    "com.ecarx.sdk.mediacenter.MediaCenterAPIImpl",
                    true,
                    loader
                )
                check(implementation.getMethod("init", Context::class.java, callback).declaringClass == implementation)
                callback.getMethod("onAPIReady", Boolean::class.javaPrimitiveType)
            }
        } else {
            null
        }
        /**
         * The newer SDK uses the MusicClient and MusicPlaybackInfo classes, and the older one uses
         * their I-prefixed counterparts.
         */
        private val clientType = Class.forName(
            if (modernCallbackType != null) "com.ecarx.sdk.mediacenter.MusicClient"
            else "com.ecarx.sdk.mediacenter.IMusicClient",
            true,
            loader
        )
        private val infoType = Class.forName(
            if (modernCallbackType != null) "com.ecarx.sdk.mediacenter.MusicPlaybackInfo"
            else "com.ecarx.sdk.mediacenter.IMusicPlaybackInfo",
            true,
            loader
        )
        private val callbackType = Class.forName("com.ecarx.sdk.openapi.ECarXApiClient\$ConnectionCallbacks", true, loader)
        private val serviceType = Class.forName("ecarx.xsf.mediacenter.IMediaCenterSvc", true, loader)
        private val tokenType = Class.forName("ecarx.xsf.mediacenter.IMediaCenterClientToken", true, loader)
        private val wireInfoType = Class.forName("ecarx.xsf.mediacenter.IMusicPlaybackInfo", true, loader)
        /**
         * Only the older API is given this context, so only that path binds through it and closes
         * it.
         */
        private val bindingContext = OwnedBindingContext(context)
        /**
         * On the newer SDK, devices matched by usesE03Service bind to the service directly and
         * never create the SDK's API object.
         */
        private val directBinding = if (
            modernCallbackType != null &&
            usesE03Service(Build.VERSION.SDK_INT, Build.DEVICE)
        ) {
            LegacyEcarxServiceBinding(context)
        } else {
            null
        }
        /**
         * The older API receives the owning binding context so its bindings are tracked. The newer
         * one receives the application context.
         */
        private val api = if (directBinding != null) {
            null
        } else {
            apiClass.getMethod("createMediaCenterAPI", Context::class.java)
                .invoke(null, if (modernCallbackType != null) context.applicationContext else bindingContext)
                ?: throw IOException("ECARX media API is unavailable")
        }
        /**
         * Shared per API class through sdkConnection, so several backends reuse one readiness
         * connection.
         */
        private val modernConnection = if (directBinding == null && modernCallbackType != null) {
            sdkConnection(apiClass, requireNotNull(api), modernCallbackType, context.applicationContext)
        } else {
            null
        }
        private var modernSubscription: Closeable? = null

        private val packageName = context.packageName
        private val appName = context.applicationInfo
            .loadLabel(context.packageManager)
            .toString()
        /**
         * Null when the app has no launcher activity. The same PendingIntent goes out with every
         * playback info.
         */
        private val launchIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT) }

        private var modernClient: Any? = null
        private var modernObjects: LegacyModernEcarxObjects? = null
        @Volatile private var callbackInfo: Any? = null
        /**
         * Older path only: a live proxy that answers each getter from the client's snapshot at
         * call time, not a frozen copy.
         */
        private val infoProxy = if (modernCallbackType == null) {
            proxy(infoType) { method, _ -> playbackValue(method, client.snapshot()) }
        } else {
            null
        }
        /**
         * Older path only. It answers the service's queries from the current snapshot and maps
         * transport commands to media key codes. Unknown methods get a type default, because a
         * proxy returning null for a primitive return type fails.
         */
        private val clientProxy = if (modernCallbackType == null) {
            proxy(clientType) { method, _ ->
                when (method.name) {
                    "getCurrentSourceType" -> SOURCE_ONLINE
                    "getMediaSourceTypeList" -> intArrayOf(SOURCE_ONLINE)
                    "getCurrentProgress" -> client.snapshot().positionMs ?: 0L
                    "getMusicPlaybackInfo" -> infoProxy
                    "getPlaylist" -> emptyList<Any>()
                    "onNext" -> client.mediaAction(KeyEvent.KEYCODE_MEDIA_NEXT)
                    "onPrevious" -> client.mediaAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                    "onPause" -> client.mediaAction(KeyEvent.KEYCODE_MEDIA_PAUSE)
                    "onPlay" -> client.mediaAction(KeyEvent.KEYCODE_MEDIA_PLAY)
                    else -> defaultValue(method.returnType)
                }
            }
        } else {
            null
        }
        private var callbackProxy: Any? = null
        private var tokenBinder: IBinder? = null
        private var publishedInfoProxy: Any? = null
        private var pendingInfoProxy: Any? = null
        /**
         * Resolved eagerly. update wraps each info object with this constructor before sending it.
         */
        private val wireInfoConstructor = Class.forName(
            "com.ecarx.sdk.mediacenter.PlaybackInfoWrapper",
            true,
            loader
        ).getConstructor(infoType)
        @Volatile private var closed = false

        /**
         * Starts exactly one of the three connection paths. The direct and newer paths stop
         * forwarding notifications after close. The older path reports onConnected as ready and
         * onConnectionSuspended as lost.
         */
        @Throws(IOException::class, IllegalAccessException::class, NoSuchMethodException::class)
        override fun connect(onConnection: (Boolean) -> Unit) {
            directBinding?.let { binding ->
                binding.connect { ready -> if (!closed) onConnection(ready) }
                return
            }
            modernConnection?.let { connection ->
                modernSubscription = connection.subscribe { ready -> if (!closed) onConnection(ready) }
                return
            }
            callbackProxy = proxy(callbackType) { method, _ ->
                when (method.name) {
                    "onConnected" -> onConnection(true)
                    "onConnectionSuspended" -> onConnection(false)
                }
                null
            }
            val method = apiClass.getMethod("connect", callbackType)
            invoke(method, api, callbackProxy)
        }

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            InstantiationException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        /**
         * In direct mode the current service binder is stored as tokenBinder first, and it becomes
         * the registration identity. The helper objects and the client are built once and reused
         * across later registrations, and the client's callables read the center's snapshot
         * lazily. Direct mode wraps the client and calls registerInMusic itself, while the other
         * newer path lets the SDK register it. The older path registers the proxy client. A null
         * result becomes an IOException.
         */
        override fun register(): Any {
            check(!closed) { "ECARX backend is closed" }
            val result = if (modernCallbackType != null) {
                if (directBinding != null) {
                    tokenBinder = directBinding.service()
                } else {
                    requireNotNull(modernConnection).service()
                }
                val objects = modernObjects ?: LegacyModernEcarxObjects.load(context, loader)
                    .also { loaded -> modernObjects = loaded }
                val currentClient = modernClient ?: objects.client(
                    packageName,
                    mapOf(
                        "info" to Callable<Any?> {
                            // Builds a fresh info object from the current snapshot on each
                            // request, or returns null once closed.
                            if (closed) null else objects.info(
                                packageName,
                                appName,
                                launchIntent,
                                client.snapshot()
                            ).also { callbackInfo = it }
                        },
                        "progress" to Callable<Any?> { if (closed) 0L else client.snapshot().positionMs ?: 0L },
                        "next" to Callable<Any?> { !closed && client.mediaAction(KeyEvent.KEYCODE_MEDIA_NEXT) },
                        "previous" to Callable<Any?> { !closed && client.mediaAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS) },
                        "play" to Callable<Any?> { !closed && client.mediaAction(KeyEvent.KEYCODE_MEDIA_PLAY) },
                        "pause" to Callable<Any?> { !closed && client.mediaAction(KeyEvent.KEYCODE_MEDIA_PAUSE) },
                        "focusLost" to Callable<Any?> {
                            // Forwards loss of the source to the center, which stops publishing
                            // until the next claim.
                            if (!closed) client.mediaSourceLost()
                            null
                        }
                    )
                ).also { modernClient = it }
                if (directBinding != null) {
                    val wireClientType = Class.forName("ecarx.xsf.mediacenter.IMusicClient", true, loader)
                    val wrapperType = Class.forName(
                        "com.ecarx.sdk.mediacenter.MusicClientWrapper",
                        true,
                        loader
                    )
                    // The wrapper constructor is looked up as a declared constructor and made
                    // accessible before use.
                    val wrapper = wrapperType.getDeclaredConstructor(clientType).run {
                        isAccessible = true
                        newInstance(currentClient)
                    }
                    call(
                        "registerInMusic",
                        arrayOf(String::class.java, wireClientType),
                        packageName,
                        wrapper
                    )
                } else {
                    objects.register(requireNotNull(api), packageName, currentClient)
                }
            } else {
                invoke(apiClass.getMethod("registerMusic", clientType), api, clientProxy)
            }
            return result ?: throw IOException("ECARX returned no media token")
        }

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        /**
         * Anything other than Boolean true, including null, counts as a rejection.
         */
        override fun requestPlay(token: Any): Boolean =
            call("requestPlay", arrayOf(tokenType), token) == true

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        /**
         * Reports SOURCE_ONLINE as this app's source type. update also calls it before every
         * metadata send.
         */
        override fun selectSource(token: Any) {
            call(
                "updateCurrentSourceType",
                arrayOf(tokenType, Integer.TYPE),
                token,
                SOURCE_ONLINE
            )
        }

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            InstantiationException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        /**
         * Builds an info object frozen to this snapshot, so later updates cannot change what the
         * service reads from it. It selects the source, sends the state, and sends the position
         * only if the state was accepted. For example, an accepted snapshot at 45_000 ms makes
         * updateMusicPlaybackState and then updateCurrentProgress with 45_000.
         */
        override fun update(token: Any, snapshot: Snapshot): Boolean {
            val frozenInfo = modernObjects?.info(packageName, appName, launchIntent, snapshot)
                ?: proxy(infoType) { method, _ -> playbackValue(method, snapshot) }
            pendingInfoProxy = frozenInfo
            try {
                val wireInfo = wireInfoConstructor.newInstance(frozenInfo)
                selectSource(token)
                val accepted =
                    call(
                        "updateMusicPlaybackState",
                        arrayOf(tokenType, wireInfoType),
                        token,
                        wireInfo
                    ) == true
                if (accepted) publishedInfoProxy = frozenInfo
                val position = snapshot.positionMs
                if (accepted && position != null) updateProgress(token, position)
                return accepted
            } finally {
                pendingInfoProxy = null
            }
        }

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        override fun updateProgress(token: Any, positionMs: Long) {
            call(
                "updateCurrentProgress",
                arrayOf(tokenType, java.lang.Long.TYPE),
                token,
                positionMs
            )
        }

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        override fun unregister(token: Any): Boolean =
            call("unregister", arrayOf(tokenType), token) == true

        /**
         * In direct mode the identity is the current service binder, or null while unbound, and
         * the center drops ready events with a null identity. A different binder after a reconnect
         * counts as a new connection.
         */
        override fun connectionIdentity(): Any? {
            val binding = directBinding ?: return this
            return runCatching { binding.service() }.getOrNull()
        }

        /**
         * Direct mode ties the token to the binder it was registered on. The other modes use the
         * backend itself, so their tokens survive reconnects.
         */
        override fun registrationIdentity(): Any? = if (directBinding != null) tokenBinder else this

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        /**
         * Resolves the binder for the active mode on each call and throws IOException when the
         * binder is missing or dead. It then obtains the service through Stub.asInterface and
         * invokes the named method, rethrowing the service's own exception.
         */
        private fun call(name: String, parameterTypes: Array<Class<*>>, vararg args: Any?): Any? {
            check(!closed) { "ECARX backend is closed" }
            val binder = if (directBinding != null) {
                tokenBinder
            } else {
                modernConnection?.service() ?: bindingContext.binder
            } ?: throw IOException("ECARX media service is disconnected")
            if (!binder.isBinderAlive) {
                throw IOException("ECARX media service is dead")
            }
            val service = Class.forName("ecarx.xsf.mediacenter.IMediaCenterSvc\$Stub", true, loader)
                .getMethod("asInterface", IBinder::class.java)
                .invoke(null, binder) ?: throw IOException("ECARX returned no media service")
            val method = serviceType.getMethod(name, *parameterTypes)
            return invoke(method, service, *args)
        }

        /**
         * Sets closed first so SDK callbacks and callables stop forwarding, then drops the
         * subscription and bindings. The binding context is closed only on the older path that
         * used it, and references to the client and info objects are cleared.
         */
        @Throws(IOException::class)
        override fun close() {
            closed = true
            modernSubscription?.close()
            modernSubscription = null
            directBinding?.close()
            tokenBinder = null
            if (modernCallbackType == null) bindingContext.close()
            callbackProxy = null
            modernClient = null
            callbackInfo = null
            publishedInfoProxy = null
            pendingInfoProxy = null
        }

        /**
         * Maps info getters to snapshot values, with empty strings and zero for unknown values.
         * Status is 1 while playing and 0 otherwise, and the queue position is always -1.
         */
        private fun playbackValue(method: Method, info: Snapshot): Any? = when (method.name) {
            "getTitle" -> info.title ?: ""
            "getArtist" -> info.artist ?: ""
            "getAlbum" -> info.album ?: ""
            "getPlaybackStatus" -> if (info.playing == true) 1 else 0
            "getDuration" -> info.durationMs ?: 0L
            "getLaunchIntent" -> launchIntent
            "getSourceType" -> SOURCE_ONLINE
            "getPlayingItemPositionInQueue" -> -1
            else -> defaultValue(method.returnType)
        }

        // Object methods are answered locally; everything else goes to the body.
        private fun proxy(type: Class<*>, body: (Method, Array<out Any>?) -> Any?): Any =
            Proxy.newProxyInstance(loader, arrayOf(type)) { proxy, method, args ->
                when (method.name) {
                    "toString" -> "DiPlayEcarxMediaProxy"
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.firstOrNull()
                    else -> body(method, args)
                }
            }

    }

    companion object {
        /**
         * Minimum gap, in elapsed-realtime milliseconds, between two honored explicit claims.
         */
        const val EXPLICIT_CLAIM_INTERVAL_MS = 2_000L
        /**
         * Character cap that update applies to title, artist and album.
         */
        const val MAX_TEXT = 512
        const val SOURCE_ONLINE = 6
        /**
         * Only these key codes reach onMediaAction, and mediaAction rejects all others.
         */
        val MEDIA_ACTIONS = setOf(
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE
        )
        /**
         * Created on first use and shared by every center built with the public constructor. It
         * runs on a daemon thread, so it does not keep the process alive.
         */
        private val mediaWorker by lazy {
            Executors.newSingleThreadExecutor { task ->
                Thread(task, "legacy-ecarx-media").apply { isDaemon = true }
            }
        }

        /**
         * Caches the class loaded from the jar tested below, so that DexClassLoader work runs once
         * per process. Access is guarded by the synchronized loadApi.
         */
        private var gkuiApiClass: Class<*>? = null
        /**
         * One readiness connection per API class, created lazily under sdkConnection's lock.
         */
        private val sdkConnections = HashMap<Class<*>, LegacyEcarxSdkConnection<IBinder>>()

        /**
         * Depends only on its inputs: true from API level Q onward on devices whose name starts
         * with e03 in any letter case. For example, 29 with e03abc gives true, and 28 gives false.
         */
        fun usesE03Service(sdk: Int, device: String): Boolean =
            sdk >= Build.VERSION_CODES.Q && device.startsWith("e03", ignoreCase = true)

        /**
         * A playing flag alone counts as media, while blank text fields do not.
         */
        fun Snapshot.hasMedia(): Boolean =
            playing == true || !title.isNullOrBlank() || !artist.isNullOrBlank() || !album.isNullOrBlank()

        /**
         * Prefers a MediaCenterAPI class already on the app's classpath. Otherwise it loads the
         * class from the system jar chosen by usesGkuiSdk, with DexClassLoader output in a private
         * app directory, and throws IOException if that jar is missing or unreadable.
         */
        @Synchronized
        fun loadApi(context: Context): Class<*> = try {
            Class.forName("com.ecarx.sdk.mediacenter.MediaCenterAPI")
        } catch (ignored: ClassNotFoundException) {
            // Fall back to the SDK jar shipped in the system image.
            val jar = File(
                if (usesGkuiSdk()) "/system/framework/ecarx.gkui.openapi.impl.jar"
                else "/system/framework/ecarx.openapi.impl.jar"
            )
            if (!jar.isFile || !jar.canRead()) throw IOException("ECARX system SDK is unavailable")
            // Only this jar's class is cached, and the other jar is loaded anew on each call.
            if (jar.name == "ecarx.gkui.openapi.impl.jar") {
                gkuiApiClass?.let { return it }
            }
            Class.forName(
                "com.ecarx.sdk.mediacenter.MediaCenterAPI",
                true,
                DexClassLoader(
                    jar.path,
                    context.getDir("ecarx-media-sdk", Context.MODE_PRIVATE).path,
                    null,
                    context.classLoader
                )
            ).also {
                if (jar.name == "ecarx.gkui.openapi.impl.jar") gkuiApiClass = it
            }
        }

        /**
         * True on Lollipop or later when the jar exists and is readable. It decides both which jar
         * loadApi loads and whether the backend uses the newer SDK types.
         */
        fun usesGkuiSdk(): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                File("/system/framework/ecarx.gkui.openapi.impl.jar").run {
                    isFile && canRead()
                }

        /**
         * Builds one connection per API class and reuses it. Its initialize step calls the API's
         * init with a single readiness proxy that forwards onAPIReady's boolean to the notify
         * function from the first call. Its permittedService step fetches the mediacenter binder
         * through the SDK's service manager.
         */
        @Synchronized
        fun sdkConnection(
            apiClass: Class<*>,
            api: Any,
            callbackType: Class<*>,
            context: Context
        ): LegacyEcarxSdkConnection<IBinder> = sdkConnections.getOrPut(apiClass) {
            val classLoader = apiClass.classLoader ?: context.classLoader
            var callback: Any? = null
            LegacyEcarxSdkConnection(
                initialize = { notify ->
                    if (callback == null) {
                        callback = Proxy.newProxyInstance(
                            classLoader,
                            arrayOf(callbackType)
                        ) { proxy, method, args ->
                            when (method.name) {
                                "onAPIReady" -> {
                                    notify?.invoke(args?.firstOrNull() == true)
                                    null
                                }
                                "equals" -> proxy === args?.firstOrNull()
                                "hashCode" -> System.identityHashCode(proxy)
                                "toString" -> "EasyPlayEcarxReadiness"
                                else -> defaultValue(method.returnType)
                            }
                        }
                    }
                    invoke(apiClass.getMethod("init", Context::class.java, callbackType), api, context, callback)
                },
                permittedService = {
                    val brokerClass = Class.forName(
                        "com.ecarx.sdk.ECarXApiClientImpl",
                        true,
                        classLoader
                    )
                    val broker = invoke(brokerClass.getMethod("getInstance"), null)
                        ?: throw IOException("ECARX SDK broker is unavailable")
                    val manager = invoke(brokerClass.getMethod("getServiceManager"), broker)
                        ?: throw IOException("ECARX SDK service manager is unavailable")
                    val serviceType = Class.forName(
                        "com.ecarx.sdk.IServiceManager",
                        true,
                        classLoader
                    )
                    invoke(
                        serviceType.getMethod("getService", Context::class.java, String::class.java),
                        manager,
                        context,
                        "mediacenter"
                    ) as? IBinder
                }
            )
        }

        // Calls the method and rethrows the target's own exception instead of the reflective wrapper.
        @Throws(IllegalAccessException::class)
        fun invoke(method: Method, receiver: Any?, vararg args: Any?): Any? = try {
            method.invoke(receiver, *args)
        } catch (error: InvocationTargetException) {
            throw error.targetException
        }

        /**
         * Zero values for primitive return types stop reflective proxies from returning null where
         * a primitive is expected, which would fail on unboxing. String gets an empty string, and
         * every other type gets null.
         */
        fun defaultValue(type: Class<*>): Any? = when (type) {
            Boolean::class.javaPrimitiveType -> false
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            Float::class.javaPrimitiveType -> 0f
            Double::class.javaPrimitiveType -> 0.0
            Short::class.javaPrimitiveType -> 0.toShort()
            Byte::class.javaPrimitiveType -> 0.toByte()
            Char::class.javaPrimitiveType -> 0.toChar()
            String::class.java -> ""
            else -> null
        }
    }
}
