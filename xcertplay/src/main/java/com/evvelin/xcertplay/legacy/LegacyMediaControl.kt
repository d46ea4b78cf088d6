/*
 * Bridges media button key events to the `send` callback and mirrors now-playing metadata and
 * playback state into a system media `Backend`. Construction installs `handleKey` as the backend's
 * key handler. `activate` claims the static receiver slot and registers the backend on the worker
 * executor. `update` posts deduplicated metadata and playback pushes to that worker. `close`
 * releases the receiver and tears the backend down there too. The `active` and `closed` flags
 * change only under the `lifecycle` lock. Worker tasks check them again because `close` can run
 * between posting a task and executing it.
 */
package com.evvelin.xcertplay.legacy

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.RemoteControlClient
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.KeyEvent
import com.evvelin.xcertplay.airplay.CarPlayMediaButton
import java.io.Closeable
import java.util.concurrent.Executor

internal class LegacyMediaControl(
    private val backend: Backend,
    private val send: (Int) -> Boolean,
    private val diagnostic: (String) -> Unit = {},
    private val worker: Executor = sharedWorker,
    private val eventRouter: ((KeyEvent) -> Boolean)? = null
) : Closeable {
    // Picks the backend by SDK level and uses the shared worker.
    constructor(
        context: Context,
        send: (Int) -> Boolean,
        diagnostic: (String) -> Unit = {},
        eventRouter: ((KeyEvent) -> Boolean)? = null
    ) : this(createBackend(context), send, diagnostic, sharedWorker, eventRouter)

    // Lets only one command through for each physical press.
    private val keys = LegacyMediaKeyGate()
    // Guards the `active`/`closed` transitions and serializes key dispatch with them.
    private val lifecycle = Any()
    @Volatile private var active = false
    @Volatile private var closed = false
    // In the shown code, `registered`, `backendTouched` and the two cached values are written only
    // from tasks run on the worker.
    private var registered = false
    private var backendTouched = false
    private var lastMetadata: Metadata? = null
    private var lastPlayback: Playback? = null

    init {
        // The default `setKeyHandler` ignores the handler, so only backends that override it
        // deliver keys here.
        backend.setKeyHandler(::handleKey)
    }

    fun activate() {
        synchronized(lifecycle) {
            // Calling this twice has no extra effect, and a closed instance can never be
            // reactivated.
            if (active || closed) return
            active = true
            // The claim happens before backend registration so broadcasts reach this instance at
            // once, and the last claimer wins.
            LegacyMediaKeyReceiver.claim(this)
            worker.execute {
                if (!active || closed) return@execute
                try {
                    // This is set before `backend.activate` so that `close` still tears down a
                    // registration that threw halfway.
                    backendTouched = true
                    backend.activate()
                    registered = true
                    if (!closed) report("方向盘媒体按键接收已注册")
                } catch (error: Exception) {
                    // A failed registration closes the whole control; `close` queues its teardown
                    // behind this task.
                    close()
                    report("方向盘媒体按键注册失败：${error.javaClass.simpleName}")
                }
            }
        }
    }

    /** @return whether the key event was handled. */
    fun handleKey(event: KeyEvent): Boolean {
        synchronized(lifecycle) {
            if (!active || closed) return false
            // A router, if given, decides alone and bypasses both the gate and the mapping.
            eventRouter?.let { return it(event) }
            // Unmapped keys return false so the broadcast is not consumed. Mapped keys return true
            // even when the gate rejects them. For example, the ACTION_UP of a play key is
            // consumed but sends nothing.
            mediaAction(event.keyCode) ?: return false
            // `sendKeyCode` takes the same lock again, which is allowed because JVM monitors are
            // reentrant.
            if (keys.accept(event)) sendKeyCode(event.keyCode)
            return true
        }
    }

    /** @return whether the mapped media command was sent. */
    fun sendKeyCode(keyCode: Int): Boolean {
        synchronized(lifecycle) {
            if (!active || closed) return false
            val command = mediaAction(keyCode) ?: return false
            return send(command).also {
                report("方向盘媒体指令 key=$keyCode sent=$it")
            }
        }
    }

    fun update(
        title: String?,
        artist: String?,
        album: String?,
        playing: Boolean?,
        durationMs: Long?,
        positionMs: Long?
    ) {
        // Null text becomes "", and a null or negative duration becomes 0 (-5 becomes 0).
        val nextMetadata = Metadata(title.orEmpty(), artist.orEmpty(), album.orEmpty(), durationMs?.coerceAtLeast(0L) ?: 0L)
        // A null `playing` counts as paused. A null position stays null so the backend can omit
        // it.
        val nextPlayback = Playback(playing == true, positionMs?.coerceAtLeast(0L))
        synchronized(lifecycle) {
            if (!active || closed) return
            worker.execute {
                // Updates that arrive before registration succeeds are dropped, not queued. The
                // caches stay null, so the next update after registration is pushed in full.
                if (!active || closed || !registered) return@execute
                try {
                    // Data-class equality skips identical pushes. The cache is written only after
                    // the backend call succeeds, so a failed push is retried on the next differing
                    // or repeated update.
                    if (nextMetadata != lastMetadata) {
                        backend.metadata(nextMetadata)
                        lastMetadata = nextMetadata
                    }
                    // `close` may have run during the metadata push.
                    if (!active || closed) return@execute
                    if (nextPlayback != lastPlayback) {
                        backend.playback(nextPlayback)
                        lastPlayback = nextPlayback
                    }
                } catch (error: Exception) {
                    report("系统媒体信息更新失败：${error.javaClass.simpleName}")
                }
            }
        }
    }

    override fun close() {
        synchronized(lifecycle) {
            if (closed) return
            // The flags flip under the lock, so concurrent `handleKey`, `sendKeyCode` and `update`
            // calls see the closed state immediately.
            closed = true
            active = false
            keys.clear()
            LegacyMediaKeyReceiver.release(this)
            // With the default single-thread worker, tasks run in posting order, so this teardown
            // follows any pending activate or update task.
            worker.execute {
                registered = false
                lastMetadata = null
                lastPlayback = null
                // The backend is closed only if `activate` was attempted, and at most once.
                if (backendTouched) {
                    backendTouched = false
                    runCatching { backend.close() }
                }
            }
        }
    }

    private fun report(message: String) {
        // A throwing diagnostic sink never breaks key or update handling.
        runCatching { diagnostic(message) }
    }

    interface Backend : Closeable {
        fun setKeyHandler(handler: (KeyEvent) -> Boolean) = Unit
        fun activate()
        fun metadata(value: Metadata)
        fun playback(value: Playback)
    }

    data class Metadata(val title: String, val artist: String, val album: String, val durationMs: Long)
    data class Playback(val playing: Boolean, val positionMs: Long?)

    @Suppress("DEPRECATION")
    private class PlatformBackend(context: Context) : Backend {
        /**
         * Falls back to the given context when no application context is returned.
         */
        private val app = context.applicationContext ?: context
        private val audio by lazy { app.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
        private val component = ComponentName(app, LegacyMediaKeyReceiver::class.java)
        private var receiverRegistered = false
        private var remote: RemoteControlClient? = null

        override fun activate() {
            val button = Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(component)
            val pending = PendingIntent.getBroadcast(app, 0, button, PendingIntent.FLAG_UPDATE_CURRENT)
            val client = RemoteControlClient(pending)
            remote = client
            // This is marked before registering so that `close` still unregisters if a later call
            // throws.
            receiverRegistered = true
            audio.registerMediaButtonEventReceiver(component)
            audio.registerRemoteControlClient(client)
            client.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS or
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT or
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY or
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE or
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
            )
            // Reports paused until the first playback update arrives.
            client.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED)
        }

        override fun metadata(value: Metadata) {
            // Throws `IllegalStateException` before `activate`; the update task catches and
            // reports it. `editMetadata(true)` clears earlier values first.
            checkNotNull(remote).editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, value.title)
                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, value.artist)
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, value.album)
                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, value.durationMs)
                .apply()
        }

        override fun playback(value: Playback) {
            val client = checkNotNull(remote)
            val state = if (value.playing) RemoteControlClient.PLAYSTATE_PLAYING else RemoteControlClient.PLAYSTATE_PAUSED
            // With a position, the rate is 1 when playing and 0 when paused, e.g. (PLAYING, 5000,
            // 1f). Without one, only the state is set.
            value.positionMs?.let { position ->
                client.setPlaybackState(state, position, if (value.playing) 1f else 0f)
            } ?: client.setPlaybackState(state)
        }

        override fun close() {
            remote?.let {
                runCatching {
                    // Clearing and stopping are guarded separately so that unregistering is still
                    // attempted if they throw.
                    it.editMetadata(true).apply()
                    it.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED)
                }
                runCatching { audio.unregisterRemoteControlClient(it) }
            }
            remote = null
            if (receiverRegistered) runCatching { audio.unregisterMediaButtonEventReceiver(component) }
            receiverRegistered = false
        }
    }

    private object Api21Backend {
        fun create(context: Context): Backend = LegacyModernMediaBackend(context)
    }

    companion object {
        private val sharedWorker: Executor by lazy {
            // Starts one daemon `HandlerThread` on first use, shared by every instance created
            // with the default worker.
            HandlerThread("legacy-system-media").apply { isDaemon = true }.also { it.start() }.let {
                val handler = Handler(it.looper)
                // `post` returns false once the looper has quit, and the executor then throws to
                // the caller.
                Executor { work -> if (!handler.post(work)) throw IllegalStateException("Media worker is unavailable") }
            }
        }

        @Suppress("DEPRECATION")
        internal fun createBackend(context: Context): Backend = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Api21Backend.create(context)
        } else {
            PlatformBackend(context)
        }

        /**
         * PLAY and PAUSE map to command codes 1 and 2, and other keys go to
         * `CarPlayMediaButton.forKeyCode`. Null means the key is not a media command.
         */
        fun mediaAction(keyCode: Int): Int? = when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY -> 1
            KeyEvent.KEYCODE_MEDIA_PAUSE -> 2
            else -> CarPlayMediaButton.forKeyCode(keyCode)
        }
    }
}
