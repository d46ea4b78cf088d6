package com.evvelin.xcertplay.airplay

/**
 * Negotiated format of one audio stream. audioType is the phone's name for it, for example
 * "media" or "telephony".
 */
data class AudioFormat(
    val codec: AudioCodecKind,
    val sampleRate: Int,
    val channels: Int,
    val audioType: String,
    val payloadType: Int,
)
