package com.evvelin.xcertplay.media

/**
 * Sizes an AudioTrack buffer: media streams hold mediaBufferMillis of 16-bit PCM, other streams
 * the platform minimum, and neither goes below it.
 */
internal object MediaAudioBuffer {
    data class Plan(val trackBufferBytes: Int)

    fun plan(isMedia: Boolean, rate: Int, channels: Int, minimumBytes: Int, mediaBufferMillis: Int): Plan {
        // For example 48000 Hz stereo for 300 ms: 48000 * 2 * 2 * 300 / 1000 = 57600 bytes.
        val media = if (isMedia) (rate.toLong() * channels * 2 * mediaBufferMillis / 1000).toInt() else 0
        return Plan(maxOf(minimumBytes, media))
    }
}
