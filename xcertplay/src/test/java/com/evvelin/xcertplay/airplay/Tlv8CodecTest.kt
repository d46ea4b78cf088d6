package com.evvelin.xcertplay.airplay

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Tlv8CodecTest {
    @Test
    fun longValuesAreFragmentedAndRepeatedTypesStayApart() {
        val long = ByteArray(600) { it.toByte() }
        val full = ByteArray(255) { 1 }
        val encoded = Tlv8Codec.encode(
            listOf(Tlv8Item(6, long), Tlv8Item(1, full), Tlv8Item(1, byteArrayOf(9)), Tlv8Item(3, ByteArray(0))),
        )
        // 600 bytes as 255 + 255 + 90, then 255 + separator + 1, then an empty item.
        assertEquals(606 + 257 + 2 + 3 + 2, encoded.size)
        val decoded = Tlv8Codec.decode(encoded)
        assertArrayEquals(long, decoded[6])
        // The separator keeps the second type-1 item from being joined to the full first one.
        assertArrayEquals(byteArrayOf(9), decoded[1])
        assertArrayEquals(ByteArray(0), decoded[3])
    }
}
