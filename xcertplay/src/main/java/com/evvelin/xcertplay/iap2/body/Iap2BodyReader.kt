/*
 * Splits an iAP2 parameter list into fields when built and answers lookups by id. Groups are
 * parsed again on each request. Wrong sizes or a missing required group raise
 * Iap2ProtocolException.
 */
package com.evvelin.xcertplay.iap2.body

import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException

/**
 * Reads an iAP2 parameter list: each parameter is a big-endian u16 length (its 4-byte header
 * included), a big-endian u16 id and the payload. A group's payload is itself a parameter list.
 * Where an id repeats, the optional readers take the first one.
 */
class Iap2BodyReader private constructor(private val fields: List<Field>) {
    class Field(val id: Int, val payload: ByteArray)

    val isEmpty: Boolean get() = fields.isEmpty()

    fun list(): List<Field> = fields

    fun has(id: Int): Boolean = fields.any { it.id == id }

    fun group(id: Int): Iap2BodyReader =
        optionalGroup(id) ?: throw Iap2ProtocolException("iAP2 group $id is missing")

    /**
     * The group's payload is parsed anew on every call. An absent id gives null.
     */
    fun optionalGroup(id: Int): Iap2BodyReader? = payload(id)?.let(::parse)

    /**
     * The mask gives 0..255, not a signed byte.
     */
    fun optionalU8(id: Int): Int? = fixed(id, 1)?.let { it[0].toInt() and 0xff }

    fun optionalU16(id: Int): Int? = fixed(id, 2)?.let { u16(it, 0) }

    /**
     * Built from two u16 halves: 00 01 00 02 gives 0x00010002 = 65538. A Long keeps values from
     * 2^31 up positive.
     */
    fun optionalU32(id: Int): Long? = fixed(id, 4)?.let { (u16(it, 0).toLong() shl 16) or u16(it, 2).toLong() }

    /**
     * Each byte is shifted in, most significant first. A value of 2^63 or more comes out negative.
     */
    fun optionalU64(id: Int): Long? = fixed(id, 8)?.let { bytes -> bytes.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) } }

    /** UTF-8, with its terminating NUL dropped. */
    fun optionalString(id: Int): String? = payload(id)?.let { bytes ->
        val end = if (bytes.isNotEmpty() && bytes.last() == 0.toByte()) bytes.size - 1 else bytes.size
        // Only one trailing NUL is dropped: "ab\0" gives "ab".
        String(bytes, 0, end, Charsets.UTF_8)
    }

    fun optionalU16List(id: Int): List<Int>? = payload(id)?.let { bytes ->
        if (bytes.size % 2 != 0) throw Iap2ProtocolException("iAP2 parameter $id is not a u16 list")
        List(bytes.size / 2) { u16(bytes, it * 2) }
    }

    private fun payload(id: Int): ByteArray? = fields.firstOrNull { it.id == id }?.payload

    /**
     * An absent id gives null, but a present one of the wrong size throws.
     */
    private fun fixed(id: Int, size: Int): ByteArray? = payload(id)?.also {
        if (it.size != size) throw Iap2ProtocolException("iAP2 parameter $id has ${it.size} bytes, expected $size")
    }

    companion object {
        fun of(frame: Iap2Frame): Iap2BodyReader = parse(frame.parameters)

        private fun parse(bytes: ByteArray): Iap2BodyReader {
            val fields = ArrayList<Field>()
            var position = 0
            while (position < bytes.size) {
                // Fewer than 4 bytes left cannot hold a length and an id.
                if (bytes.size - position < 4) throw Iap2ProtocolException("Truncated iAP2 parameter header")
                val length = u16(bytes, position)
                // The length counts its own 4-byte header. For example, length 6 at position 0
                // gives a 2-byte payload, and the next header starts at 6.
                if (length < 4 || position + length > bytes.size) {
                    throw Iap2ProtocolException("iAP2 parameter length $length does not fit")
                }
                fields += Field(u16(bytes, position + 2), bytes.copyOfRange(position + 4, position + length))
                position += length
            }
            return Iap2BodyReader(fields)
        }

        private fun u16(bytes: ByteArray, at: Int): Int =
            ((bytes[at].toInt() and 0xff) shl 8) or (bytes[at + 1].toInt() and 0xff)
    }
}
