/*
 * Codecs an audio stream or the microphone uplink can be negotiated with.
 */
package com.evvelin.xcertplay.airplay

enum class AudioCodecKind {
    LPCM,
    AAC_LC,
    OPUS,
}
