package com.evvelin.xcertplay.airplay

import com.evvelin.xcertplay.legacy.LegacyNativeCrypto
import org.bouncycastle.crypto.InvalidCipherTextException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class AirPlayCryptoTest {
    private val key = ByteArray(32) { (it * 5 + 3).toByte() }

    // A native access that opens through the default opener, as the JNI library would.
    private val viaDefault = object : LegacyNativeCrypto.NativeAccess {
        override fun open(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertext: ByteArray, length: Int): ByteArray =
            AirPlayCrypto.frameOpener(key).open(ciphertext, length, nonce, aad)
    }

    @Test
    fun framesOpenThroughTheInstalledOpenerAndATamperedTagFails() {
        // Without libdiplay_crypto the default BouncyCastle opener is used.
        assertFalse(LegacyNativeCrypto.install())
        val opener = AirPlayCrypto.frameOpener(key)
        assertEquals("BC", opener.backend)
        val nonce = ByteArray(12) { it.toByte() }
        val aad = byteArrayOf(1, 2, 3)
        val plain = ByteArray(300) { (it * 7).toByte() }
        val sealed = AirPlayCrypto.chachaSeal(key, nonce, plain, aad)
        assertEquals(plain.size + 16, sealed.size)
        // Only the first length bytes of a larger buffer are the frame.
        assertArrayEquals(plain, opener.open(sealed + ByteArray(9), sealed.size, nonce, aad))

        val output = ByteArray(plain.size) { 0x5A }
        sealed[sealed.lastIndex] = (sealed.last().toInt() xor 1).toByte()
        try {
            opener.openInto(sealed, sealed.size, nonce, aad, output)
            throw AssertionError("tampered tag opened")
        } catch (_: InvalidCipherTextException) {
        }
        assertTrue(output.all { it == 0.toByte() })

        // The native self-test holds for the default opener, and a plugged-in opener is used until
        // install finds no library again.
        assertTrue(LegacyNativeCrypto.selfTest(viaDefault))
        AirPlayCrypto.setFrameOpenerFactory { LegacyNativeCrypto.createOpener(it, viaDefault) }
        assertEquals("NATIVE", AirPlayCrypto.frameOpener(key).backend)
        LegacyNativeCrypto.install()
        assertEquals("BC", AirPlayCrypto.frameOpener(key).backend)
    }

    @Test
    fun microphonePacketsCarryRtpCountersAndOpenWithTheStreamKey() {
        val counters = MicrophoneCounters()
        val payload = MicrophonePacketizer.toWirePcm(byteArrayOf(1, 2, 3, 4))
        assertArrayEquals(byteArrayOf(2, 1, 4, 3), payload)
        MicrophonePacketizer.sealPacket(key, 96, counters, payload, 480)
        val packet = MicrophonePacketizer.sealPacket(key, 96, counters, payload, 480)
        val header = ByteBuffer.wrap(packet, 0, 12)
        assertEquals(0x80, header.get().toInt() and 0xff)
        assertEquals(96, header.get().toInt())
        assertEquals(1, header.short.toInt())
        assertEquals(480, header.int)
        assertEquals(counters.ssrc, header.int)
        assertEquals(2, counters.sequence)
        // Sealed payload with its tag, then the 8-byte nonce; the header's timestamp and SSRC are
        // the additional data.
        val nonce = ByteArray(4) + packet.copyOfRange(packet.size - 8, packet.size)
        val sealed = packet.copyOfRange(12, packet.size - 8)
        val opened = AirPlayCrypto.frameOpener(key).open(sealed, sealed.size, nonce, packet.copyOfRange(4, 12))
        assertArrayEquals(payload, opened)
    }
}
