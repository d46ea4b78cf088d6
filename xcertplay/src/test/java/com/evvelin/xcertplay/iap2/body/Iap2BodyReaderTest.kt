/*
 * Builds iAP2 message bodies from raw parameters and checks how the body reader walks them. It
 * covers typed getters, nested groups, absent ids and Iap2ProtocolException on lengths that do not
 * fit. Each parameter is a 2-byte big-endian length that counts its own 4-byte header, then a
 * 2-byte id, then the payload.
 */
package com.evvelin.xcertplay.iap2.body

import com.evvelin.xcertplay.iap2.message.Iap2Messages
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Iap2BodyReaderTest {
    private fun param(id: Int, vararg payload: Byte): ByteArray {
        // The length includes the 4 header bytes, so a 1-byte payload has length 5.
        val length = payload.size + 4
        return byteArrayOf((length shr 8).toByte(), length.toByte(), (id shr 8).toByte(), id.toByte()) + payload
    }

    /**
     * Parameters are joined in order into one frame body with message id 0x5001.
     */
    private fun frame(vararg params: ByteArray) = Iap2Frame(0x5001, params.fold(ByteArray(0)) { all, p -> all + p })

    private fun fails(block: () -> Unit) {
        try {
            block()
            throw AssertionError("malformed body was read")
        } catch (_: Iap2ProtocolException) {
        }
    }

    @Test
    fun readsScalarsStringsListsAndNestedGroups() {
        // A nested group: a NUL-terminated "Song" at id 1, and the bytes 00 03 0d 40 at id 4,
        // which read as 200000.
        val item = param(0x0001, *"Song".toByteArray(), 0) + param(0x0004, 0, 3, 0x0d, 0x40)
        val body = Iap2Messages.reader(
            frame(
                param(0, *item),
                param(1, *param(0, 1)),
                param(2, 0x12, 0x34),
                param(3, 0, 0, 0, 1, 0, 0, 0, 2),
                param(4, 0, 1, 0, 2),
                param(2, 0x56, 0x78),
            ),
        )
        assertEquals(listOf(0, 1, 2, 3, 4, 2), body.list().map { it.id })
        val group = body.group(0)
        assertEquals("Song", group.optionalString(0x0001))
        assertEquals(200_000L, group.optionalU32(0x0004))
        assertEquals(1, body.optionalGroup(1)?.optionalU8(0))
        // A repeated id reads as its first occurrence.
        assertEquals(0x1234, body.optionalU16(2))
        // The eight big-endian bytes 00000001 00000002 read as 0x1_0000_0002.
        assertEquals(0x1_0000_0002L, body.optionalU64(3))
        // Four bytes read as a list of two 16-bit values.
        assertEquals(listOf(1, 2), body.optionalU16List(4))
        assertNull(body.optionalU8(9))
        assertFalse(body.has(9))
        assertTrue(Iap2BodyReader.of(frame()).isEmpty)
    }

    @Test
    fun truncatedOrMisshapenBodiesRaiseProtocolErrors() {
        val good = param(1, 7)
        fails { Iap2BodyReader.of(frame(good, byteArrayOf(0, 8, 0, 2, 1))) } // length past the end
        fails { Iap2BodyReader.of(frame(good, byteArrayOf(0, 5))) } // header cut short
        fails { Iap2BodyReader.of(frame(byteArrayOf(0, 3, 0, 1))) } // length below the header
        // Group 0 claims a nested length of 9 in only 4 bytes, id 1 holds one byte where a u16
        // needs two, and id 2 holds three bytes, which is not a whole number of u16 values.
        val body = Iap2BodyReader.of(frame(param(0, 0, 9, 0, 1), good, param(2, 1, 2, 3)))
        fails { body.group(0) } // nested parameter runs past its group
        fails { body.group(5) }
        fails { body.optionalU16(1) }
        fails { body.optionalU16List(2) }
    }
}
