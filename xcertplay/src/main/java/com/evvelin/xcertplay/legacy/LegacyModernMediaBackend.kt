/*
 * Exposes a MediaSession as the media-control backend. Call setKeyHandler before activate, which
 * creates the session once and marks it active. While active, metadata and playback are published
 * to the session. Media-button intents and the four transport callbacks become KeyEvents passed to
 * the single handler. close is terminal: it clears the handler and releases the session, and
 * activate does nothing afterwards. The flags are volatile because the callbacks run on the main
 * looper.
 */
package com.evvelin.xcertplay.legacy

import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent

/**
 * The two defaults create a session tagged "EasyPlay" and read the uptime clock. Both can be
 * replaced.
 */
internal class LegacyModernMediaBackend(
        context: Context,
        private val sessionFactory: (Context) -> MediaSession = {
            MediaSession(it, "EasyPlay")
        },
        private val uptimeMs: () -> Long = SystemClock::uptimeMillis
) : LegacyMediaControl.Backend {
    // Keeping the application context stops the session from holding a shorter-lived context.
    private val app = context.applicationContext ?: context
    @Volatile private var keyHandler: ((KeyEvent) -> Boolean)? = null
    private var session: MediaSession? = null
    @Volatile private var active = false
    @Volatile private var closed = false
    private var lastTransportEventTime = -1L

    override fun setKeyHandler(handler: (KeyEvent) -> Boolean) {
        // A second assignment throws while a handler is set. close clears it, so it can be
        // assigned again afterwards.
        check(keyHandler == null) { "Media key owner is already assigned" }
        keyHandler = handler
    }

    override fun activate() {
        // Repeated calls are no-ops, and no session is created after close.
        if (closed || active) return
        checkNotNull(keyHandler) { "Media key owner is missing" }
        val next = sessionFactory(app)
        session = next
        next.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or
                        MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
        next.setCallback(callback, Handler(Looper.getMainLooper()))
        next.setMediaButtonReceiver(null)
        // The session starts out paused with an unknown position until playback is reported.
        next.setPlaybackState(playbackState(LegacyMediaControl.Playback(false, null)))
        // active is set before the session goes live, so callbacks that arrive right away pass the
        // guards.
        active = true
        next.isActive = true
    }

    override fun metadata(value: LegacyMediaControl.Metadata) {
        if (!active || closed) return
        // The session is non-null whenever active is true and closed is false.
        checkNotNull(session).setMetadata(
                MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, value.title)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, value.artist)
                        .putString(MediaMetadata.METADATA_KEY_ALBUM, value.album)
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, value.durationMs)
                        .build())
    }

    override fun playback(value: LegacyMediaControl.Playback) {
        if (!active || closed) return
        checkNotNull(session).setPlaybackState(playbackState(value))
    }

    override fun close() {
        if (closed) return
        // Setting closed first makes concurrent callbacks fail their guards before the session is
        // torn down.
        closed = true
        active = false
        keyHandler = null
        val current = session ?: return
        session = null
        // The nested finally blocks make release run even if deactivating or clearing the callback
        // throws.
        try {
            current.isActive = false
        } finally {
            try {
                current.setCallback(null)
            } finally {
                current.release()
            }
        }
    }

    internal val callback = object : MediaSession.Callback() {
        override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
            if (!active || closed) return false
            if (mediaButtonIntent.action != Intent.ACTION_MEDIA_BUTTON) return false
            // Malformed extras that throw during unparcelling are treated as if no key event were
            // present, and the method returns false.
            val event = try {
                mediaButtonIntent.getParcelableExtra<KeyEvent>(
                        Intent.EXTRA_KEY_EVENT)
            } catch (_: RuntimeException) {
                null
            } ?: return false
            return dispatch(event)
        }

        // These callbacks ignore the handler's result.
        override fun onPlay() = transportKey(KeyEvent.KEYCODE_MEDIA_PLAY)
        override fun onPause() = transportKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
        override fun onSkipToNext() = transportKey(KeyEvent.KEYCODE_MEDIA_NEXT)
        override fun onSkipToPrevious() = transportKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
    }

    private fun transportKey(keyCode: Int) {
        if (!active || closed) return
        // Synthesized presses get strictly increasing event times.
        val eventTime = synchronized(this) {
            // Example: with the last time at 1000 and uptime at 1000, the press gets 1001. The
            // next press at uptime 1000 gets 1002.
            maxOf(uptimeMs(), lastTransportEventTime + 1L).also {
                lastTransportEventTime = it
            }
        }
        // Each transport action becomes a down and up pair with the same timestamp.
        dispatch(KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0))
        dispatch(KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0))
    }

    // Returns false when the backend is inactive or closed, when no handler is set, or when the
    // handler declines the event.
    private fun dispatch(event: KeyEvent): Boolean =
            active && !closed && keyHandler?.invoke(event) == true

    // A playing state reports speed 1 and a paused state speed 0. A null positionMs becomes
    // PLAYBACK_POSITION_UNKNOWN.
    private fun playbackState(value: LegacyMediaControl.Playback) =
            PlaybackState.Builder()
                    .setActions(
                            PlaybackState.ACTION_PLAY or
                                    PlaybackState.ACTION_PAUSE or
                                    PlaybackState.ACTION_PLAY_PAUSE or
                                    PlaybackState.ACTION_SKIP_TO_NEXT or
                                    PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(
                            if (value.playing) PlaybackState.STATE_PLAYING
                            else PlaybackState.STATE_PAUSED,
                            value.positionMs ?: PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                            if (value.playing) 1f else 0f)
                    .build()
}
