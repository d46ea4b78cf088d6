/*
 * Encodes 20 ms PCM frames to Opus packets through the first backend that starts: the platform
 * MediaCodec encoder, then a native encoder from the injected factory, then the Concentus Java
 * encoder. The backend is chosen once, at construction. encode then takes one of two branches. The
 * native or Concentus branch returns one packet per frame. The MediaCodec branch queues the frame
 * and collects whatever output is ready. A muted instance accepts only all-zero frames, and on the
 * Concentus backend it can reuse a repeated silence packet instead of encoding. encode and close
 * are synchronized on the instance, and after close every encode returns an empty list.
 */
package com.evvelin.xcertplay.media

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusException
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import io.github.jaredmdobson.concentus.OpusEncoder as ConcentusEncoder

internal class OpusEncoder(
    bitrate: Int,
    private val sampleRate: Int = 48_000,
    private val channels: Int = 1,
    private val silenceOnly: Boolean = false,
    nativeEncoderFactory: (Int, Int, Int, Int) -> LegacyNativeOpus.Encoder? =
        LegacyNativeOpus::createEncoder
) : Closeable {
    /**
     * Any failure to start the platform codec leaves it null, so the fallbacks below are tried.
     */
    private var codec: MediaCodec? = try {
        LegacyCodecFactory.start(
            MediaFormat.MIMETYPE_AUDIO_OPUS,
            true,
            opusFormat(true, bitrate, sampleRate, channels)
        )
    } catch (e: Exception) {
        null
    }
    /**
     * The native encoder is requested only when the platform codec is missing, and the factory may
     * return null.
     */
    private var nativeEncoder: LegacyNativeOpus.Encoder? =
        if (codec == null) nativeEncoderFactory(sampleRate, channels, bitrate, 3) else null
    /**
     * Concentus is the last resort; a failure here is logged and leaves all three backends null,
     * so available is false.
     */
    private var software: ConcentusEncoder? =
        if (codec == null && nativeEncoder == null) {
            try {
                createSoftwareEncoder(sampleRate, channels, bitrate)
            } catch (error: Exception) {
                Log.w("DiPlay-Legacy", "Opus encoder unavailable exception=${error.javaClass.simpleName}")
                null
            }
        } else {
            null
        }
    /**
     * These are buffer arrays from the legacy MediaCodec API; outputs is refreshed when the codec
     * reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private var inputs: Array<ByteBuffer>? = codec?.inputBuffers
    private var outputs: Array<ByteBuffer>? = codec?.outputBuffers
    private val info = MediaCodec.BufferInfo()
    /**
     * Holds one 20 ms frame of interleaved samples: at 48000 Hz mono that is 48000 / 50 * 1 = 960
     * shorts.
     */
    private val softwareSamples = ShortArray(sampleRate / 50 * channels)
    private val softwarePacket = ByteArray(4_000)
    private var presentationTimeUs = 0L
    private var cachedSilence: List<ByteArray>? = null
    private var previousSilence: ByteArray? = null
    /**
     * Fixed at construction and not changed by close.
     */
    val backend = when {
        codec != null -> "SYSTEM"
        nativeEncoder != null -> "NATIVE"
        software != null -> "CONCENTUS"
        else -> "UNAVAILABLE"
    }
    @get:Synchronized
    val available get() = codec != null || nativeEncoder != null || software != null

    @Synchronized
    @Throws(OpusException::class)
    fun encode(pcm: ByteArray): List<ByteArray> {
        // At 48000 Hz mono the frame must be 960 * 2 = 1920 bytes.
        require(pcm.size == sampleRate / 50 * channels * Short.SIZE_BYTES) {
            "Opus requires a 20 ms PCM frame"
        }
        require(!silenceOnly || pcm.all { it == 0.toByte() }) { "A muted encoder accepts only silence" }
        if (!available) return emptyList()
        if (nativeEncoder != null || software != null) {
            // Once two matching silence packets have been seen, the same list and array are
            // returned for every later frame without encoding.
            cachedSilence?.let { return it }
            // Converts little-endian 16-bit samples: the bytes 0x34, 0x12 become 0x1234.
            for (index in softwareSamples.indices) {
                softwareSamples[index] = (
                    (pcm[index * 2].toInt() and 0xFF) or
                        ((pcm[index * 2 + 1].toInt() and 0xFF) shl 8)
                ).toShort()
            }
            val size = nativeEncoder?.encode(softwareSamples, sampleRate / 50, softwarePacket)
                ?: checkNotNull(software).encode(softwareSamples, 0, sampleRate / 50, softwarePacket, 0,
                    softwarePacket.size)
            check(size in 1..softwarePacket.size) { "Invalid Opus packet length" }
            val packet = softwarePacket.copyOf(size)
            val packets = listOf(packet)
            // Two identical CELT silence packets in a row are reused for all later silent frames
            if (!silenceOnly || software == null || !isCeltSilence(packet)) {
                // Any non-silent packet, or an encoder that is not muted or not Concentus,
                // restarts the two-in-a-row count.
                previousSilence = null
            } else {
                val previous = previousSilence
                if (previous?.contentEquals(packet) == true) {
                    cachedSilence = packets
                }
                previousSilence = packet
            }
            return packets
        }
        val mediaCodec = codec ?: return emptyList()
        val packets = mutableListOf<ByteArray>()
        fun drain() {
            while (true) {
                // A timeout of 0 makes this a non-blocking poll; any other negative status ends
                // the loop.
                val index = mediaCodec.dequeueOutputBuffer(info, 0)
                if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputs = mediaCodec.outputBuffers
                    continue
                }
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
                if (index < 0) break
                try {
                    // Empty buffers and codec-config buffers carry no audio packet and are
                    // skipped.
                    if (
                        info.size > 0 &&
                        info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                    ) {
                        val buffer = checkNotNull(outputs)[index]
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        packets += ByteArray(info.size).also(buffer::get)
                    }
                } finally {
                    // Released in finally so the index goes back to the codec even if copying
                    // throws.
                    mediaCodec.releaseOutputBuffer(index, false)
                }
            }
        }
        // Draining first collects output from earlier frames before waiting for an input slot.
        drain()
        // Waits up to 10 ms; if no input buffer frees up, this frame is dropped and only the
        // already drained packets are returned.
        val inputIndex = mediaCodec.dequeueInputBuffer(10_000)
        if (inputIndex < 0) return packets
        val input = checkNotNull(inputs)[inputIndex].apply { clear() }
        if (pcm.size > input.remaining()) {
            // Queuing an empty buffer hands the dequeued index back to the codec before failing,
            // and the timestamp is not advanced.
            mediaCodec.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, 0)
            error("Opus input frame exceeds codec buffer")
        }
        input.put(pcm)
        mediaCodec.queueInputBuffer(inputIndex, 0, pcm.size, presentationTimeUs, 0)
        // Each queued frame advances the timestamp by 20 ms.
        presentationTimeUs += 20_000L
        drain()
        return packets
    }

    @Synchronized
    @Throws(IOException::class)
    override fun close() {
        // References are captured and the fields cleared first, so available turns false even if a
        // release below throws; the codec release runs in finally after the native close.
        val resource = codec
        val native = nativeEncoder
        codec = null
        nativeEncoder = null
        software = null
        cachedSilence = null
        previousSilence = null
        inputs = null
        outputs = null
        try {
            native?.close()
        } finally {
            LegacyCodecFactory.release(resource)
        }
    }

    companion object {
        private fun createSoftwareEncoder(
            sampleRate: Int,
            channels: Int,
            bitrate: Int
        ) = ConcentusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP).apply {
            setBitrate(bitrate)
            setComplexity(3)
        }

        /**
         * Matches a three-byte packet followed by two fixed payload bytes. Its TOC byte's
         * configuration (top five bits) must be 16 or more with remainder 3 mod 4, a CELT-only 20
         * ms mode. Its low two bits must be zero, meaning a single frame.
         */
        private fun isCeltSilence(packet: ByteArray) = packet.size == 3 &&
            with(packet[0].toInt() and 0xFF) {
                val configuration = this ushr 3
                configuration >= 16 && configuration % 4 == 3 && this and 3 == 0
            } && packet[1] == 255.toByte() && packet[2] == 254.toByte()

        /**
         * Probes Concentus by encoding one silent 20 ms mono frame at each of the three rates at
         * 48 kbps; LinkageError covers the library failing to load.
         */
        fun softwareAvailable() = try {
            listOf(16_000, 24_000, 48_000).all { rate ->
                createSoftwareEncoder(rate, 1, 48_000).run {
                    encode(ShortArray(rate / 50), 0, rate / 50, ByteArray(4_000), 0, 4_000) > 0
                }
            }
        } catch (e: Exception) {
            false
        } catch (e: LinkageError) {
            false
        }
    }
}
