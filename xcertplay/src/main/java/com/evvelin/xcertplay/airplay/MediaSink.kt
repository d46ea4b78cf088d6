package com.evvelin.xcertplay.airplay

/**
 * Receives what the AirPlay session decodes from the phone: screen streams by stream type (110 is
 * the main screen), audio streams as RTP packets and microphone uplink requests.
 */
interface MediaSink {
    fun setVideoRecoveryHandler(type: Int, handler: () -> Unit)

    fun setVideoDiagnosticHandler(type: Int, handler: (String) -> Unit)

    fun onVideoCodec(type: Int, codec: VideoCodec)

    fun onVideoConfig(type: Int, codecData: ByteArray)

    fun onVideoFrame(type: Int, naluBytes: ByteArray)

    /** Takes ownership of the frame, which must be closed once. */
    fun onOwnedVideoFrame(type: Int, frame: OwnedVideoFrame)

    fun onScreenStreamActive(type: Int, active: Boolean)

    fun onAudioStarted(id: AudioStreamId, format: AudioFormat, firstSample: Int)

    /** The packet includes its 12-byte RTP header. */
    fun onAudioRtp(id: AudioStreamId, format: AudioFormat, rtp: ByteArray, sample: Int)

    fun onAudioStopped(id: AudioStreamId)

    fun onMicrophoneStarted(id: AudioStreamId, config: MicrophoneConfig)

    fun onMicrophoneStopped(id: AudioStreamId)
}
