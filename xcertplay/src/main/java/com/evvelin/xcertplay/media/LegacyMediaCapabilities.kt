/*
 * Reports which codecs the legacy media path can use. AVC and AAC decoding count as present when
 * LegacyCodecFactory lists any codec name. Opus decode and encode are tested by starting a
 * platform codec configured by opusFormat, with the software checks as a fallback. detect builds
 * the whole snapshot in one call, and each Opus probe releases its codec before returning.
 */
package com.evvelin.xcertplay.media

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal data class LegacyMediaCapabilities(
    val avcDecode: Boolean,
    val aacDecode: Boolean,
    val opusDecode: Boolean,
    val opusEncode: Boolean,
) {
    companion object {
        const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC
        const val AAC = MediaFormat.MIMETYPE_AUDIO_AAC
        const val OPUS = MediaFormat.MIMETYPE_AUDIO_OPUS

        fun detect(): LegacyMediaCapabilities = LegacyMediaCapabilities(
            avcDecode = LegacyCodecFactory.names(AVC, false).isNotEmpty(),
            aacDecode = LegacyCodecFactory.names(AAC, false).isNotEmpty(),
            opusDecode = probeOpus(false) || LegacySoftwareOpusDecoder.available(),
            opusEncode = probeOpus(true) || OpusEncoder.softwareAvailable(),
        )

        /**
         * Any exception from configuring or starting the codec counts as unsupported. The finally
         * block passes the codec to the factory for release; it is still null if start failed.
         */
        private fun probeOpus(encoder: Boolean): Boolean {
            var codec: MediaCodec? = null
            return try {
                codec = LegacyCodecFactory.start(OPUS, encoder, opusFormat(encoder))
                true
            } catch (_: Exception) {
                false
            } finally {
                LegacyCodecFactory.release(codec)
            }
        }
    }
}

/**
 * Encoder formats carry only the bitrate. Decoder formats also need the codec-specific buffers
 * csd-0 to csd-2, built below from the same channel count and sample rate.
 */
internal fun opusFormat(
    encoder: Boolean,
    bitrate: Int = 48000,
    sampleRate: Int = 48000,
    channels: Int = 1,
): MediaFormat {
    val format = MediaFormat.createAudioFormat(LegacyMediaCapabilities.OPUS, sampleRate, channels)
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536)
    if (encoder) {
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        return format
    }

    // OpusHead identification header: version, channels, pre-skip, input rate, gain, mapping family
    val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
        .put("OpusHead".toByteArray(Charsets.US_ASCII))
        .put(1)
        .put(channels.toByte())
        .putShort(312)
        .putInt(sampleRate)
        .putShort(0)
        .put(0)
        .array()
    format.setByteBuffer("csd-0", ByteBuffer.wrap(head))
    // Codec delay and seek pre-roll, in nanoseconds
    format.setByteBuffer("csd-1", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(6_500_000L).apply(ByteBuffer::flip))
    format.setByteBuffer("csd-2", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(80_000_000L).apply(ByteBuffer::flip))
    return format
}
