/*
 * Wraps a JNI Opus library behind Encoder and Decoder objects that each own one native handle. The
 * library is loaded and its version string checked lazily, on the first isAvailable call.
 * createEncoder and createDecoder validate their arguments and return null when the library cannot
 * load. Otherwise they pass the native bindings to ownedEncoder or ownedDecoder, which accept any
 * HandleApi. Each returned object guards its calls with its own monitor and zeroes its handle on
 * close, so later calls fail the closed check and a second close does nothing.
 */
package com.evvelin.xcertplay.media

import java.io.Closeable

internal object LegacyNativeOpus {
    const val MAX_PACKET_BYTES = 65535

    /**
     * Handle-based calls forwarded to the native methods; a handle of 0 from create means creation
     * failed.
     */
    internal interface HandleApi {
        fun create(rate: Int, channels: Int, encoder: Boolean, bitrate: Int, complexity: Int): Long
        fun encode(handle: Long, pcm: ShortArray, frameSamples: Int, output: ByteArray): Int
        fun decode(
            handle: Long,
            packet: ByteArray,
            offset: Int,
            length: Int,
            output: ShortArray,
            maxFrameSamples: Int,
            decodeFec: Boolean,
        ): Int
        fun close(handle: Long)
    }

    private val native = object : HandleApi {
        override fun create(rate: Int, channels: Int, encoder: Boolean, bitrate: Int, complexity: Int) =
            createNative(rate, channels, encoder, bitrate, complexity)
        override fun encode(handle: Long, pcm: ShortArray, frameSamples: Int, output: ByteArray) =
            encodeNative(handle, pcm, frameSamples, output)
        override fun decode(
            handle: Long,
            packet: ByteArray,
            offset: Int,
            length: Int,
            output: ShortArray,
            maxFrameSamples: Int,
            decodeFec: Boolean,
        ) = decodeNative(handle, packet, offset, length, output, maxFrameSamples, decodeFec)

        override fun close(handle: Long) = closeNative(handle)
    }

    /**
     * Computed once; only a LinkageError, such as a missing library, yields false here.
     */
    private val available by lazy {
        try {
            System.loadLibrary("diplay_opus")
            val version = versionNative()
            check(version.startsWith("libopus 1.6.1")) { "Unexpected native Opus version" }
            true
        } catch (_: LinkageError) {
            false
        }
    }

    fun isAvailable(): Boolean = available

    /**
     * The argument checks run before the availability test, so bad settings throw even when the
     * library is absent.
     */
    fun createEncoder(rate: Int, channels: Int, bitrate: Int, complexity: Int = 3): Encoder? {
        validateFormat(rate, channels)
        require(bitrate in 500..512_000 && complexity in 0..10) { "Invalid Opus encoder configuration" }
        if (!isAvailable()) return null
        return ownedEncoder(rate, channels, bitrate, complexity, native)
    }

    fun createDecoder(rate: Int, channels: Int): Decoder? {
        validateFormat(rate, channels)
        if (!isAvailable()) return null
        return ownedDecoder(rate, channels, native)
    }

    internal fun ownedEncoder(rate: Int, channels: Int, bitrate: Int, complexity: Int, api: HandleApi): Encoder {
        validateFormat(rate, channels)
        require(bitrate in 500..512_000 && complexity in 0..10)
        val handle = api.create(rate, channels, true, bitrate, complexity)
        if (handle == 0L) error("Native Opus encoder creation failed")
        return object : Encoder {
            // Mutable copy of the handle; 0 marks the encoder as closed.
            private var owned = handle

            @Synchronized
            override fun encode(pcm: ShortArray, frameSamples: Int, output: ByteArray): Int {
                check(owned != 0L) { "Opus encoder is closed" }
                // Only 20 ms frames are accepted: at 48000 Hz frameSamples must be 960, and pcm
                // needs channels times that many samples, so 1920 for stereo.
                require(frameSamples == rate / 50 && pcm.size >= channels * frameSamples)
                require(output.isNotEmpty())
                return api.encode(owned, pcm, frameSamples, output)
            }

            @Synchronized
            override fun close() {
                // Because the field is cleared before release, a second close or an encode after
                // close never reaches the released handle.
                val previous = owned
                owned = 0L
                if (previous != 0L) api.close(previous)
            }
        }
    }

    internal fun ownedDecoder(rate: Int, channels: Int, api: HandleApi): Decoder {
        validateFormat(rate, channels)
        // Bitrate and complexity are passed as 0 because they apply only to encoding.
        val handle = api.create(rate, channels, false, 0, 0)
        if (handle == 0L) error("Native Opus decoder creation failed")
        return object : Decoder {
            private var owned = handle

            @Synchronized
            override fun decode(
                packet: ByteArray,
                offset: Int,
                length: Int,
                output: ShortArray,
                maxFrameSamples: Int,
                decodeFec: Boolean,
            ): Int {
                check(owned != 0L) { "Opus decoder is closed" }
                // Comparing offset with packet.size - length keeps offset plus length inside the
                // array without computing a sum that could overflow.
                require(offset >= 0 && length >= 0 && length < 65536 && offset <= packet.size - length)
                // The output limit is at most 120 ms of audio, which is 5760 samples per channel
                // at 48000 Hz; output must hold channels times that.
                require(maxFrameSamples in 1..rate * 120 / 1000 && output.size >= channels * maxFrameSamples)
                // Packet loss concealment and FEC need a whole multiple of 2.5 ms
                require(length != 0 && !decodeFec || maxFrameSamples % (rate / 400) == 0)
                return api.decode(owned, packet, offset, length, output, maxFrameSamples, decodeFec)
            }

            @Synchronized
            override fun close() {
                val previous = owned
                owned = 0L
                if (previous != 0L) api.close(previous)
            }
        }
    }

    /**
     * Only 16, 24 and 48 kHz with mono or stereo pass, the same rates the software decoder's
     * availability check probes.
     */
    private fun validateFormat(rate: Int, channels: Int) {
        require(rate == 16_000 || rate == 24_000 || rate == 48_000) { "Unsupported Opus rate" }
        require(channels in 1..2) { "Unsupported Opus channel count" }
    }

    interface Encoder : Closeable {
        fun encode(pcm: ShortArray, frameSamples: Int, output: ByteArray): Int
    }

    interface Decoder : Closeable {
        fun decode(
            packet: ByteArray,
            offset: Int,
            length: Int,
            output: ShortArray,
            maxFrameSamples: Int,
            decodeFec: Boolean = false,
        ): Int
    }

    @JvmStatic private external fun versionNative(): String
    @JvmStatic private external fun createNative(
        rate: Int,
        channels: Int,
        encoder: Boolean,
        bitrate: Int,
        complexity: Int,
    ): Long
    @JvmStatic private external fun encodeNative(
        handle: Long,
        pcm: ShortArray,
        frameSamples: Int,
        output: ByteArray,
    ): Int
    @JvmStatic private external fun decodeNative(
        handle: Long,
        packet: ByteArray,
        offset: Int,
        length: Int,
        output: ShortArray,
        maxFrameSamples: Int,
        decodeFec: Boolean,
    ): Int
    @JvmStatic private external fun closeNative(handle: Long)
}
