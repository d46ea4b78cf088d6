// Stand-in for the CarPlay protocol core's media engine: the real one needs an iPhone and Apple's authentication material, which cannot be had here, and no served package does its work.
package com.evvelin.xcertplay.airplay

/**
 * Turns the streams the stand-in phone sets up into MediaSink calls. A stream map carries
 * "format" (an AudioFormat, for audio output) and/or "microphone" (a MicrophoneConfig).
 */
class CarPlayMediaEngine(
    val sink: MediaSink,
    val enableOfficialOpusAudio: Boolean,
) : AirPlayMediaHandler {
    private val screens = HashSet<Int>()
    private val audio = HashMap<Int, Pair<AudioStreamId, AudioFormat>>()
    private val microphones = HashMap<Int, AudioStreamId>()

    // The main screen is H.264; its first rendered frame and its keyframe requests go to the session.
    override fun onScreen(session: AirPlaySession, type: Int, stream: Map<String, Any?>): Int? {
        sink.setVideoRecoveryHandler(type) { session.requestKeyframe() }
        sink.setVideoDiagnosticHandler(type) { if (it == "first frame rendered") session.videoFrameRendered() }
        sink.onVideoCodec(type, VideoCodec.H264)
        synchronized(this) { screens.add(type) }
        sink.onScreenStreamActive(type, true)
        return 0
    }

    override fun onAudio(session: AirPlaySession, type: Int, stream: Map<String, Any?>): Map<String, Any?>? {
        (stream["format"] as? AudioFormat)?.let { format ->
            val id = AudioStreamId(type, type.toLong())
            synchronized(this) { audio[type] = id to format }
            sink.onAudioStarted(id, format, 0)
        }
        (stream["microphone"] as? MicrophoneConfig)?.let { config ->
            val id = AudioStreamId(type, type.toLong())
            synchronized(this) { microphones[type] = id }
            sink.onMicrophoneStarted(id, config)
        }
        return emptyMap()
    }

    fun onAudioRtp(type: Int, rtp: ByteArray, sample: Int) {
        synchronized(this) { audio[type] }?.let { (id, format) -> sink.onAudioRtp(id, format, rtp, sample) }
    }

    fun isMicrophoneOpen(type: Int): Boolean = synchronized(this) { type in microphones }

    override fun onTeardown(session: AirPlaySession, type: Int) {
        val screen = synchronized(this) { screens.remove(type) }
        if (screen) sink.onScreenStreamActive(type, false)
        synchronized(this) { audio.remove(type) }?.let { sink.onAudioStopped(it.first) }
        synchronized(this) { microphones.remove(type) }?.let { sink.onMicrophoneStopped(it) }
    }

    override fun onSessionClosed(session: AirPlaySession) {
        synchronized(this) { screens + audio.keys + microphones.keys }.forEach { onTeardown(session, it) }
    }
}
