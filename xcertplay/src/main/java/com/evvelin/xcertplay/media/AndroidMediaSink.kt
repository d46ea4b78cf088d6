/*
 * Implements MediaSink for Android: it keeps one lazily created video decoder per screen stream
 * type, bound to an Android Surface, one audio renderer per audio stream sharing a single focus
 * helper and set of volume routes, and one microphone uplink per stream. One lock guards every map
 * and flag. Decoders, renderers and uplinks are removed or snapshotted under that lock, then
 * started, fed or closed outside it. After close() sets the closed flag, most entry points do
 * nothing. Microphone capture changes are ordered by a caller-supplied request token and an
 * internal revision counter, so results that arrive late are dropped.
 */
package com.evvelin.xcertplay.media

import android.content.Context
import android.view.Surface
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.AudioFormat
import com.evvelin.xcertplay.airplay.AudioStreamId
import com.evvelin.xcertplay.airplay.MediaSink
import com.evvelin.xcertplay.airplay.MicrophoneConfig
import com.evvelin.xcertplay.airplay.OwnedVideoFrame
import com.evvelin.xcertplay.airplay.VideoCodec
import java.io.Closeable

/**
 * The listener callbacks onScreenStreamActiveChanged and onMediaAudioChanged are invoked while the
 * lock is held. Audio and video diagnostic callbacks are invoked outside it.
 */
internal class AndroidMediaSink(
    surface: Surface? = null,
    private val videoWidth: Int = 800,
    private val videoHeight: Int = 480,
    preferSoftwareHevcDecoder: Boolean = false,
    private val advancedAudioChannelMapping: Boolean = false,
    audioFocusEnabled: Boolean = false,
    private val mediaChannel: Int = 0,
    private val navigationChannel: Int = 0,
    context: Context? = null,
    navigationStreamType: Int = 14,
    private var onScreenStreamActiveChanged: ((Int, Boolean) -> Unit)? = null,
    private val mediaBufferMillis: Int = 300,
    private val onAudioDiagnostic: (String) -> Unit = {},
    private val onMediaAudioChanged: (Boolean) -> Unit = {},
    microphoneCaptureEnabled: Boolean = true,
    mediaVolume: Float = 1f,
    navigationVolume: Float = 1f,
    onVolumeControlStreamChanged: (Int) -> Unit = {},
    private val onMicrophoneCaptureFailed: (Long) -> Unit = {},
    microphoneCaptureRequestToken: Long = 0L,
) : MediaSink {
    // Guards every map, set and flag below. Decoder, renderer and uplink work is done outside it
    // wherever the code can manage.
    private val lock = Any()
    // Stream type 110 is the screen served by the single-surface setter.
    private val surfaces = HashMap<Int, Surface>().apply {
        surface?.let { put(110, it) }
    }
    // Holds an entry only after a decoder reports "first frame rendered" while drawing to the
    // current surface of that type. Any surface change or stream deactivation removes the entry,
    // so renderedSurface answers non-null only once a frame has really reached the surface now in
    // place.
    private val renderedSurfaces = HashMap<Int, Surface>()
    private val decoders = HashMap<Int, LegacyVideoDecoder>()
    private val codecs = HashMap<Int, VideoCodec>()
    private val renderers = HashMap<AudioStreamId, LegacyAudioRenderer>()
    private val microphones = HashMap<AudioStreamId, MicrophoneUplink>()
    // Every uplink created later starts with this flag and the current revision.
    private var microphoneCaptureEnabled = microphoneCaptureEnabled
    // A request whose token is lower than this is rejected. An equal or higher token is accepted
    // and stored.
    private var microphoneRequestToken = microphoneCaptureRequestToken
    // Bumped on every capture state change so stale uplink results can be ignored.
    private var microphoneRevision = 0L
    // Screen types that are currently active. A newly set listener is told about each of them, and
    // close() reports each one as inactive.
    private val screenTypes = HashSet<Int>()
    // Counts active "media" audio streams. The callback fires true on the first one and false when
    // the last one goes away.
    private val mediaStreams = HashSet<AudioStreamId>()
    // Each handler is looked up when the decoder asks for recovery, not when the decoder is
    // created. Replacing a handler therefore also affects decoders that already exist.
    private val recoveryHandlers = HashMap<Int, () -> Unit>()
    private val videoDiagnostics = HashMap<Int, (String) -> Unit>()
    private var closed = false
    // The constructor volumes are applied right away, so renderers created later see them.
    private val focus = LegacyAudioFocus(
        context = context,
        enabled = audioFocusEnabled,
        report = onAudioDiagnostic,
    ).also { it.setVolumes(mediaVolume, navigationVolume) }
    // Wires the routes and focus to each other. The routes report prompt activity to focus, and
    // focus reports navigation focus changes back to the routes.
    private val volumeRoutes = LegacyVolumeControlRoutes(
        changed = onVolumeControlStreamChanged,
        navigationActiveChanged = focus::setNavigationActive,
        navigationFocusRequired = focus.requiresNavigationFocus,
    ).also { routes -> focus.navigationFocusChanged = routes::setNavigationFocusGranted }

    override fun setVideoRecoveryHandler(type: Int, handler: () -> Unit) {
        synchronized(lock) {
            if (!closed) recoveryHandlers[type] = handler
        }
    }

    override fun setVideoDiagnosticHandler(type: Int, handler: (String) -> Unit) {
        synchronized(lock) {
            if (!closed) videoDiagnostics[type] = handler
        }
    }

    // Clears the rendered marker because the new surface has not yet received a frame. A running
    // decoder is switched to the new surface at once.
    fun setSurface(type: Int, surface: Surface) {
        synchronized(lock) {
            if (closed) return
            renderedSurfaces.remove(type)
            surfaces[type] = surface
            decoders[type]?.surface(surface)
        }
    }

    // Passing null detaches type 110 and also clears the decoder's output surface.
    fun setSurface(surface: Surface?) {
        synchronized(lock) {
            if (closed) return
            renderedSurfaces.remove(110)
            if (surface == null) surfaces.remove(110)
            else surfaces[110] = surface
            decoders[110]?.surface(surface)
        }
    }

    // Acts only if the given surface is still the registered one, compared by identity. A late
    // clear from an old surface owner therefore cannot detach its replacement. After close() the
    // map is empty, so this returns without doing anything.
    fun clearSurface(type: Int, surface: Surface) {
        synchronized(lock) {
            if (surfaces[type] !== surface) return
            renderedSurfaces.remove(type)
            surfaces.remove(type)
            decoders[type]?.surface(null)
        }
    }

    internal fun renderedSurface(type: Int): Surface? {
        return synchronized(lock) { if (closed) null else renderedSurfaces[type] }
    }

    // Each active type is replayed as true, under the lock, so a listener added late still learns
    // the current state.
    fun setScreenStreamActiveChangedListener(listener: ((Int, Boolean) -> Unit)?) {
        synchronized(lock) {
            onScreenStreamActiveChanged = listener
            screenTypes.forEach { type -> listener?.invoke(type, true) }
        }
    }

    // The codec is stored for the next onVideoConfig. If no codec is stored, configuration falls
    // back to H264.
    override fun onVideoCodec(type: Int, codec: VideoCodec) {
        synchronized(lock) { if (!closed) codecs[type] = codec }
    }

    override fun onVideoConfig(type: Int, codecData: ByteArray) {
        synchronized(lock) {
            if (closed) return
            // The decoder is created here if this type has none yet.
            decoder(type).configure(codecs[type] ?: VideoCodec.H264, codecData)
        }
    }

    override fun onVideoFrame(type: Int, naluBytes: ByteArray) {
        onOwnedVideoFrame(type, OwnedVideoFrame(naluBytes, naluBytes.size))
    }

    // Takes ownership of the frame. The frame is closed here when the sink is closed or when
    // handing it over throws. Otherwise the decoder receives it, outside the lock.
    override fun onOwnedVideoFrame(type: Int, frame: OwnedVideoFrame) {
        try {
            val target = synchronized(lock) {
                if (closed) null else decoder(type)
            }
            if (target == null) frame.close() else target.frame(frame)
        } catch (failure: Throwable) {
            frame.close()
            throw failure
        }
    }

    // Deactivating a stream drops its codec, its handlers and its decoder under the lock. The
    // decoder is then closed after the lock is released.
    override fun onScreenStreamActive(type: Int, active: Boolean) {
        val decoder = synchronized(lock) {
            if (closed) return
            if (active) screenTypes.add(type) else screenTypes.remove(type)
            if (!active) renderedSurfaces.remove(type)
            onScreenStreamActiveChanged?.invoke(type, active)
            if (active) null else {
                codecs.remove(type)
                recoveryHandlers.remove(type)
                videoDiagnostics.remove(type)
                decoders.remove(type)
            }
        }
        decoder?.close()
    }

    // Caller must hold the lock. The decoder is registered before it is returned, so later calls
    // for the same type reuse it.
    private fun decoder(type: Int): LegacyVideoDecoder {
        decoders[type]?.let { return it }
        // Stays null until construction finishes, so diagnostics raised from inside the decoder
        // constructor are dropped.
        var created: LegacyVideoDecoder? = null
        val diagnostic: (String) -> Unit = diagnostic@{
            val handler = synchronized(lock) {
                val value = created
                // A report is dropped if it comes from a decoder that has since been replaced, or
                // if it is a first-frame report while the decoder is not drawing to the surface
                // now registered.
                if (closed || value == null || decoders[type] !== value ||
                    (it == "first frame rendered" && !value.isRenderingTo(surfaces[type]))
                ) {
                    return@diagnostic
                }
                // Remember which surface actually received a frame.
                if (it == "first frame rendered") renderedSurfaces[type] = checkNotNull(surfaces[type])
                videoDiagnostics[type]
            }
            // The handler runs outside the lock, and any exception it throws is swallowed.
            runCatching { handler?.invoke(it) }
        }
        val decoder = LegacyVideoDecoder(
            surface = surfaces[type],
            width = videoWidth,
            height = videoHeight,
            diagnostic = diagnostic,
        ) {
            // This is the recovery callback. The handler is read under the lock and invoked
            // outside it.
            val handler = synchronized(lock) { recoveryHandlers[type] }
            runCatching { handler?.invoke() }
        }
        created = decoder
        decoders[type] = decoder
        return decoder
    }

    // Any renderer already registered under this id is stopped and closed first, outside the lock,
    // before a new one is built.
    override fun onAudioStarted(id: AudioStreamId, format: AudioFormat, firstSample: Int) {
        onAudioStopped(id)
        synchronized(lock) {
            if (closed) return
            val renderer = LegacyAudioRenderer(
                format = format,
                advanced = advancedAudioChannelMapping,
                mediaChannel = mediaChannel,
                navigationChannel = navigationChannel,
                mediaBufferMillis = mediaBufferMillis,
                focus = focus,
                report = onAudioDiagnostic,
            )
            renderer.outputListener = { channel, stream, active ->
                synchronized(lock) {
                    // Output events from a renderer that was replaced or closed are ignored, so
                    // stale events cannot change the volume routes.
                    if (closed || renderers[id] !== renderer) return@synchronized
                    if (active) volumeRoutes.playing(renderer, channel, stream) else volumeRoutes.remove(renderer)
                }
            }
            renderers[id] = renderer
            renderer.start()
            // For example, if two media streams start, only the first fires true. Stopping one of
            // them fires nothing, and stopping the second fires false.
            if (format.audioType == "media" && mediaStreams.add(id) && mediaStreams.size == 1) {
                onMediaAudioChanged(true)
            }
        }
    }

    override fun onAudioRtp(id: AudioStreamId, format: AudioFormat, rtp: ByteArray, sample: Int) {
        // The lookup happens under the lock and the submit outside it. Packets for unknown ids are
        // dropped.
        synchronized(lock) { renderers[id] }?.submit(rtp, sample)
    }

    // Still runs after close(), but by then the maps are empty and nothing happens.
    override fun onAudioStopped(id: AudioStreamId) {
        synchronized(lock) {
            if (mediaStreams.remove(id) && mediaStreams.isEmpty()) onMediaAudioChanged(false)
            renderers.remove(id)?.also { volumeRoutes.remove(it) }
        }?.close()
    }

    fun setAudioVolumes(media: Float, navigation: Float) {
        synchronized(lock) { if (!closed) focus.setVolumes(media, navigation) }
    }

    // Every other command type is ignored.
    fun onAudioCommand(type: String) {
        if (type == "unduckAudio") synchronized(lock) { if (!closed) volumeRoutes.endNavigationPrompt() }
    }

    // Rejects stale tokens. For example, once token 5 has been stored, a call with token 4 returns
    // false and token 5 is accepted. A new revision is then applied to a snapshot of uplinks in
    // two passes: first a request to every uplink, then a synchronous set on each. If enabling
    // fails on any uplink, capture is rolled back and the method returns false. Otherwise it
    // returns true only if no later change replaced this one.
    fun setMicrophoneCaptureEnabled(enabled: Boolean, requestToken: Long = 0L): Boolean {
        val revision: Long
        val uplinks = synchronized(lock) {
            if (closed || requestToken < microphoneRequestToken) return false
            microphoneCaptureEnabled = enabled
            microphoneRequestToken = requestToken
            microphoneRevision += 1
            revision = microphoneRevision
            microphones.values.toList()
        }
        uplinks.forEach { it.requestCaptureEnabled(enabled, revision) }
        uplinks.forEach { if (!it.setCaptureEnabled(enabled, revision) && enabled) {
            failMicrophoneCapture(revision)
            return false
        } }
        return synchronized(lock) { !closed && microphoneRevision == revision && microphoneCaptureEnabled == enabled }
    }

    // Follows the same token and revision rules as enabling, but sends only the request pass. No
    // synchronous set is made and no failure handling runs.
    fun muteMicrophoneCapture(requestToken: Long = 0L) {
        val revision: Long
        val uplinks = synchronized(lock) {
            if (closed || requestToken < microphoneRequestToken) return
            microphoneCaptureEnabled = false
            microphoneRequestToken = requestToken
            microphoneRevision += 1
            revision = microphoneRevision
            microphones.values.toList()
        }
        uplinks.forEach { it.requestCaptureEnabled(false, revision) }
    }

    // Ignored when capture is already off or the revision has moved on. When an id is given, it is
    // also ignored unless that owner is still the registered uplink. Otherwise capture is disabled
    // under a new revision, every uplink is told, and the callback receives the current request
    // token.
    private fun failMicrophoneCapture(
        revision: Long,
        id: AudioStreamId? = null,
        owner: MicrophoneUplink? = null,
    ) {
        val requestToken: Long
        val rollbackRevision: Long
        val uplinks = synchronized(lock) {
            if (
                closed || !microphoneCaptureEnabled ||
                microphoneRevision != revision ||
                id != null && microphones[id] !== owner
            ) {
                return
            }
            microphoneCaptureEnabled = false
            requestToken = microphoneRequestToken
            microphoneRevision += 1
            rollbackRevision = microphoneRevision
            microphones.values.toList()
        }
        uplinks.forEach { it.requestCaptureEnabled(false, rollbackRevision) }
        uplinks.forEach { it.setCaptureEnabled(false, rollbackRevision) }
        runCatching { onMicrophoneCaptureFailed(requestToken) }
    }

    // The uplink is built under the lock with the current capture flag and revision. Its failure
    // callback reaches the uplink through the lateinit variable. Any uplink replaced under this id
    // is closed outside the lock before start() runs.
    override fun onMicrophoneStarted(id: AudioStreamId, config: MicrophoneConfig) {
        lateinit var uplink: MicrophoneUplink
        val replaced = synchronized(lock) {
            if (closed) return
            uplink = MicrophoneUplink(
                config = config,
                captureEnabled = microphoneCaptureEnabled,
                onDiagnostic = onAudioDiagnostic,
                captureRevision = microphoneRevision,
            ) { revision -> failMicrophoneCapture(revision, id, uplink) }
            microphones.put(id, uplink)
        }
        replaced?.close()
        val started = uplink.start()
        if (!started) {
            // A failed start reports the revision it failed at, so the rollback applies only if no
            // newer capture change has happened since.
            uplink.failedCaptureRevision?.let { failMicrophoneCapture(it, id, uplink) }
        }
        // Checks again that this uplink is still registered. A failed uplink is removed here, and
        // one that failed or was displaced is closed.
        val acquired = synchronized(lock) {
            (!closed && microphones[id] === uplink).also { if (it && !started) microphones.remove(id) }
        }
        if (!acquired || !started) uplink.close()
        if (!acquired) return
        runCatching {
            if (started) {
                onAudioDiagnostic(
                    "Microphone started mode=${if (uplink.isCaptureEnabled) "capture" else "muted"} " +
                        "codec=${config.codec} rate=${config.sampleRate} channels=${config.channels} " +
                        "bitrate=${config.bitrate ?: if (config.codec == AudioCodecKind.OPUS) 48_000 else 0} " +
                        "backend=${uplink.backend}"
                )
            } else {
                onAudioDiagnostic(
                    "Microphone unavailable codec=${config.codec} rate=${config.sampleRate}"
                )
            }
        }
    }

    override fun onMicrophoneStopped(id: AudioStreamId) {
        synchronized(lock) { microphones.remove(id) }?.close()
    }

    // Marks the sink closed, reports every screen as inactive and media audio as stopped, then
    // snapshots and clears all state under the lock. Each resource is closed outside the lock
    // inside runCatching, so one failure does not stop the rest. Focus is closed last.
    fun close() {
        val closeables: List<Closeable> = synchronized(lock) {
            if (closed) return
            closed = true
            volumeRoutes.close()
            screenTypes.forEach { onScreenStreamActiveChanged?.invoke(it, false) }
            screenTypes.clear()
            onScreenStreamActiveChanged = null
            if (mediaStreams.isNotEmpty()) onMediaAudioChanged(false)
            mediaStreams.clear()
            (decoders.values.toList() + renderers.values.toList() + microphones.values.toList()).also {
                decoders.clear()
                renderers.clear()
                microphones.clear()
                codecs.clear()
                surfaces.clear()
                renderedSurfaces.clear()
                recoveryHandlers.clear()
                videoDiagnostics.clear()
            }
        }
        closeables.forEach { runCatching { it.close() } }
        focus.close()
    }
}
