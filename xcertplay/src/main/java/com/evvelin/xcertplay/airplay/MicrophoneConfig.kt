package com.evvelin.xcertplay.airplay

import com.evvelin.xcertplay.network.SessionNetwork
import java.net.InetAddress

/**
 * Negotiated microphone uplink: the capture format, how it is packed (frameBytes of LPCM per
 * packet, or Opus at bitrate) and where the sealed RTP packets go.
 */
data class MicrophoneConfig(
    val codec: AudioCodecKind,
    val sampleRate: Int,
    val channels: Int,
    val frameBytes: Int,
    val bitrate: Int?,
    val network: SessionNetwork,
    val audioType: String,
    val frameDurationNanos: Long,
    val key: ByteArray,
    val payloadType: Int,
    val samplesPerPacket: Int,
    val host: InetAddress,
    val port: Int,
)
