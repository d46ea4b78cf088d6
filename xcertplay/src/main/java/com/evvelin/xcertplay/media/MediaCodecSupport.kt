package com.evvelin.xcertplay.media

/**
 * AAC-LC helpers for feeding raw access units from RTP to a MediaCodec configured for ADTS.
 */
internal object MediaCodecSupport {
    // MPEG-4 sampling frequency table; the index is what AudioSpecificConfig and ADTS carry.
    private val FREQUENCIES = intArrayOf(
        96_000, 88_200, 64_000, 48_000, 44_100, 32_000, 24_000, 22_050, 16_000, 12_000, 11_025, 8_000, 7_350,
    )

    fun aacFrequencyIndex(rate: Int): Int =
        FREQUENCIES.indexOf(rate).also { require(it >= 0) { "Unsupported AAC rate $rate" } }

    /**
     * Prepends a 7-byte ADTS header (MPEG-4, no CRC, AAC-LC) whose frame length includes the
     * header itself.
     */
    fun adtsFrame(payload: ByteArray, rate: Int, channels: Int): ByteArray {
        val length = payload.size + 7
        val index = aacFrequencyIndex(rate)
        val frame = ByteArray(length)
        frame[0] = 0xFF.toByte()
        frame[1] = 0xF1.toByte()
        // Profile is the object type minus one: AAC-LC (2) gives 1.
        frame[2] = ((1 shl 6) or (index shl 2) or (channels shr 2)).toByte()
        frame[3] = (((channels and 3) shl 6) or (length shr 11)).toByte()
        frame[4] = (length shr 3).toByte()
        frame[5] = (((length and 7) shl 5) or 0x1F).toByte()
        frame[6] = 0xFC.toByte()
        payload.copyInto(frame, 7)
        return frame
    }
}
