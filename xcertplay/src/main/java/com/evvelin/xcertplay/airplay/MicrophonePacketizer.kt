package com.evvelin.xcertplay.airplay

import java.nio.ByteBuffer
import java.nio.ByteOrder

object MicrophonePacketizer {
    /** 16-bit PCM from little-endian capture order to big-endian wire order. */
    fun toWirePcm(pcm: ByteArray): ByteArray = ByteArray(pcm.size) { pcm[it xor 1] }

    /**
     * One RTP datagram: the 12-byte header, the payload sealed with ChaCha20-Poly1305 (the header's
     * timestamp and SSRC as additional data) and the 8-byte nonce. The counters then move on by one
     * packet and samplesPerPacket samples.
     */
    fun sealPacket(
        key: ByteArray,
        payloadType: Int,
        counters: MicrophoneCounters,
        payload: ByteArray,
        samplesPerPacket: Int,
    ): ByteArray {
        val header = ByteBuffer.allocate(12)
            .put(0x80.toByte())
            .put((payloadType and 0x7f).toByte())
            .putShort(counters.sequence.toShort())
            .putInt(counters.timestamp.toInt())
            .putInt(counters.ssrc)
            .array()
        val nonce = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(counters.nonce).array()
        val sealed = AirPlayCrypto.chachaSeal(key, ByteArray(4) + nonce, payload, header.copyOfRange(4, 12))
        counters.sequence = (counters.sequence + 1) and 0xffff
        counters.timestamp = (counters.timestamp + samplesPerPacket) and 0xffff_ffffL
        counters.nonce++
        return concatBytes(header, sealed, nonce)
    }
}
