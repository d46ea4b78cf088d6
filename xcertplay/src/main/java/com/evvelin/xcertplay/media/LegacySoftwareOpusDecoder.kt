/*
 * Decodes Opus packets into little-endian 16-bit PCM bytes. It uses the native decoder when the
 * factory returns one and the Concentus decoder otherwise, and backend records which was chosen.
 * Each decode fills a shared short buffer sized for 120 ms, then packs it into a reused byte
 * array. The next decode of the same size overwrites that array, so callers must copy it first.
 */
package com.evvelin.xcertplay.media

import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.Closeable

internal class LegacySoftwareOpusDecoder(
    sampleRate: Int,
    private val channels: Int,
    nativeDecoderFactory: (Int, Int) -> LegacyNativeOpus.Decoder? = LegacyNativeOpus::createDecoder,
) : Closeable {
    /**
     * At 48000 Hz this is 5760 samples per channel.
     */
    private val maxFrames = sampleRate * 120 / 1000
    private val pcm = ShortArray(maxFrames * channels)
    private var output = ByteArray(0)
    private var decoder: OpusDecoder?
    private var nativeDecoder = nativeDecoderFactory(sampleRate, channels)
    private var closed = false
    val backend = if (nativeDecoder != null) "NATIVE" else "CONCENTUS"

    init {
        decoder = if (nativeDecoder == null) OpusDecoder(sampleRate, channels) else null
    }

    @Synchronized
    fun decode(payload: ByteArray): ByteArray {
        check(!closed) { "Opus decoder is closed" }
        require(payload.isNotEmpty()) { "Empty Opus packet" }
        val frames = nativeDecoder?.decode(payload, 0, payload.size, pcm, maxFrames)
            ?: checkNotNull(decoder).decode(payload, 0, payload.size, pcm, 0, maxFrames, false)
        check(frames in 1..maxFrames) { "Invalid Opus sample count" }
        // Two bytes per sample per channel: a 960-frame stereo packet gives 3840 bytes.
        val size = frames * channels * Short.SIZE_BYTES
        if (output.size != size) output = ByteArray(size)
        val bytes = output
        // Little-endian 16-bit PCM
        for (index in 0 until frames * channels) {
            val value = pcm[index].toInt()
            bytes[index * 2] = value.toByte()
            bytes[index * 2 + 1] = (value ushr 8).toByte()
        }
        return bytes
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        val previous = nativeDecoder
        nativeDecoder = null
        decoder = null
        output = ByteArray(0)
        previous?.close()
    }

    companion object {
        /**
         * Decodes one 20 ms concealment frame from a null packet at each supported rate. Any
         * exception or LinkageError, such as a missing Concentus class, reports the software path
         * as unavailable.
         */
        fun available(): Boolean = try {
            listOf(16_000, 24_000, 48_000).all { rate ->
                val decoder = OpusDecoder(rate, 1)
                val samples = ShortArray(rate / 50)
                decoder.decode(null, 0, 0, samples, 0, samples.size, false) == samples.size
            }
        } catch (_: Exception) {
            false
        } catch (_: LinkageError) {
            false
        }
    }
}
