/*
 * Encodes and decodes TLV8 records, where each entry is a type byte, a length byte and up to 255
 * value bytes. encode splits long values into consecutive fragments of one type and places an
 * empty 0xFF entry between adjacent items of the same type. decode rejoins full fragments into one
 * value in a map keyed by type.
 */
package com.evvelin.xcertplay.airplay

object Tlv8Codec {
    private const val SEPARATOR_TYPE: Int = 0xFF
    private const val MAX_FRAGMENT: Int = 0xFF

    fun encode(items: List<Tlv8Item>): ByteArray {
        val output = ArrayList<ByteArray>(items.size)
        var previousType: Int? = null
        for (item in items) {
            // Without the separator, two adjacent same-type items could read back as one joined
            // value.
            if (previousType == item.type) {
                output += byteArrayOf(SEPARATOR_TYPE.toByte(), 0)
            }
            var position = 0
            // The do-while emits one header even for an empty value; a 600-byte value becomes
            // fragments of 255, 255 and 90 bytes.
            do {
                val count = minOf(MAX_FRAGMENT, item.value.size - position)
                output += byteArrayOf(item.type.toByte(), count.toByte())
                output += item.value.copyOfRange(position, position + count)
                position += count
            } while (position < item.value.size)
            previousType = item.type
        }
        return concatBytes(*output.toTypedArray())
    }

    fun decode(buffer: ByteArray): Map<Int, ByteArray> {
        val values = HashMap<Int, ByteArray>()
        var position = 0
        var previousType: Int? = null
        var previousLength = 0
        while (position + 2 <= buffer.size) {
            val type = buffer[position].toInt() and 0xFF
            val length = buffer[position + 1].toInt() and 0xFF
            position += 2
            // A truncated entry ends decoding, and the entries already read are kept.
            if (position + length > buffer.size) break
            val value = buffer.copyOfRange(position, position + length)
            position += length
            // A full fragment followed by the same type continues the previous value
            if (previousType != null && type == previousType && previousLength == MAX_FRAGMENT) {
                val existing = values[type]
                values[type] = if (existing != null) existing + value else value
            } else {
                // Otherwise a repeated type replaces the earlier value; separator entries land
                // under key 255 as empty arrays.
                values[type] = value
            }
            previousType = type
            previousLength = length
        }
        return values
    }
}
