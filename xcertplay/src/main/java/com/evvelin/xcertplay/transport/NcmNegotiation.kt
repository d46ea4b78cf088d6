/*
 * Negotiates CDC NCM NTB16 framing with a USB device over control transfers, wraps each outgoing
 * Ethernet frame in its own NTB16 block, and checks the headers of received blocks. configure
 * reads the 28-byte parameter block, validates it through parse, then issues the format, CRC and
 * input-size requests in that order; the Parameters it returns drive encode. All sizes are capped
 * at LEGACY_TRANSFER_BYTES, and every multi-byte field is little-endian through u16, u32, put16
 * and put32.
 */
package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbDeviceConnection

internal object NcmNegotiation {
    /**
     * Upper bound on the input size and on both the parsed and encoded output sizes; parse caps
     * larger device values to it, and encode rejects any block longer than it.
     */
    const val LEGACY_TRANSFER_BYTES = 16 * 1024

    data class Parameters(
        val formats: Int,
        val inputSize: Int,
        val outputSize: Int,
        val outputDivisor: Int,
        val outputRemainder: Int,
        val outputAlignment: Int,
    ) {
        /**
         * Builds a 12-byte NTH16, then one 16-byte NDP16, then the frame. Example with alignment
         * 4, divisor 4, remainder 0 and a 60-byte frame: ndpOffset 12, frameOffset 30, blockLength
         * 90.
         */
        fun encode(frame: ByteArray, sequence: Int, maxPacketSize: Int): ByteArray {
            require(frame.size >= 14) { "NCM requires a complete Ethernet header" }
            require(sequence in 0..0xffff)
            require(maxPacketSize > 0)
            val ndpOffset = align(12, outputAlignment, 0)
            // Shifting by the 14-byte Ethernet header places the bytes after that header, not the
            // frame start, on the remainder: with remainder 0 and divisor 4 this is 2, and 30 + 14
            // = 44 is a multiple of 4.
            val datagramRemainder = (outputRemainder - 14) and (outputDivisor - 1)
            val frameOffset = align(ndpOffset + 16, outputDivisor, datagramRemainder)
            val blockLength = frameOffset + frame.size
            // A block that exactly fills its last full-size packet gets one extra zero byte
            // outside blockLength, so the bulk transfer ends on a short packet.
            val transferLength = blockLength + if (blockLength % maxPacketSize == 0) 1 else 0
            require(transferLength <= outputSize && transferLength <= LEGACY_TRANSFER_BYTES) {
                "Ethernet frame exceeds negotiated NCM output size"
            }
            val block = ByteArray(transferLength)
            put32(block, 0, 0x484d434e)       // NCMH
            put16(block, 4, 12)
            put16(block, 6, sequence)
            put16(block, 8, blockLength)
            put16(block, 10, ndpOffset)
            put32(block, ndpOffset, 0x304d434e) // NCM0
            // 16 bytes hold the 8-byte NDP header, one datagram entry and a zeroed terminating
            // entry; the next-NDP index at offset 6 stays zero.
            put16(block, ndpOffset + 4, 16)
            put16(block, ndpOffset + 8, frameOffset)
            put16(block, ndpOffset + 10, frame.size)
            frame.copyInto(block, frameOffset)
            return block
        }
    }

    fun configure(
        connection: UsbDeviceConnection,
        controlId: Int,
        capabilities: Int,
        diagnostic: (String) -> Unit,
    ): Parameters {
        val raw = ByteArray(28)
        // A negative result from a failed transfer is rejected by parse, because it is below 28.
        val read = connection.controlTransfer(0xa1, 0x80, 0, controlId, raw, raw.size, 1000)
        val parameters = parse(raw, read)
        diagnostic(
            "NCM legacy stage=parameters input=${parameters.inputSize} output=${parameters.outputSize} " +
                "divisor=${parameters.outputDivisor} remainder=${parameters.outputRemainder} " +
                "alignment=${parameters.outputAlignment}",
        )

        // When NTB32 is also offered, explicitly select NTB16.
        if (parameters.formats and 0x2 != 0) {
            requestNoData(connection, controlId, 0x84, 0)
            diagnostic("NCM legacy stage=format16")
        }

        // Turn off CRC-appended datagrams when the device supports switching CRC mode.
        if (capabilities and 0x10 != 0) {
            requestNoData(connection, controlId, 0x8a, 0)
            diagnostic("NCM legacy stage=crcOff")
        }

        val input = ByteArray(4)
        put32(input, 0, parameters.inputSize)
        // Only a complete 4-byte write counts as success; the value sent is the capped input size.
        val written = connection.controlTransfer(0x21, 0x86, 0, controlId, input, input.size, 1000)
        if (written != input.size) throw IphoneUsbException.Protocol("NCM SET_NTB_INPUT_SIZE failed")
        diagnostic("NCM legacy stage=inputSize bytes=${parameters.inputSize}")
        return parameters
    }

    fun enablePacketFilter(
        connection: UsbDeviceConnection,
        controlId: Int,
        capabilities: Int,
        diagnostic: (String) -> Unit,
    ) {
        // Bit 0 of capabilities marks a settable packet filter; without it the device keeps its
        // own filter.
        if (capabilities and 0x1 == 0) {
            diagnostic("NCM legacy stage=packetFilterFixed")
            return
        }
        // all multicast | directed | broadcast
        requestNoData(connection, controlId, 0x43, 0x000e)
        diagnostic("NCM legacy stage=packetFilter flags=14")
    }

    fun parse(bytes: ByteArray, length: Int): Parameters {
        // The device's own length field at offset 0 must cover all 28 bytes and must not exceed
        // what was actually read.
        if (length < 28 || length > bytes.size || bytes.u16(0) < 28 || bytes.u16(0) > length) {
            throw IphoneUsbException.Protocol("NCM returned incomplete NTB parameters")
        }
        val formats = bytes.u16(2)
        if (formats and 0x1 == 0) throw IphoneUsbException.Protocol("iPhone NCM does not support NTB16")
        val input = bytes.u32(4)
        val output = bytes.u32(16)
        if (input < 2048 || output < 2048) throw IphoneUsbException.Protocol("NCM NTB limits are too small")
        // u32 returns a Long, so sizes at or above 2^31 stay positive before the cap.
        val boundedOutput = output.coerceAtMost(LEGACY_TRANSFER_BYTES.toLong()).toInt()
        val divisor = bytes.u16(20)
        val remainder = bytes.u16(22)
        val alignment = bytes.u16(24)
        // align masks with divisor - 1, so divisor and alignment must be powers of two, at least 4
        // and below the capped output size; 6 fails because 5 and 6 gives 4.
        if (!divisor.isValidAlignment(boundedOutput) || !alignment.isValidAlignment(boundedOutput) || remainder >= divisor) {
            throw IphoneUsbException.Protocol("NCM NTB alignment parameters are invalid")
        }
        return Parameters(
            formats = formats,
            inputSize = input.coerceAtMost(LEGACY_TRANSFER_BYTES.toLong()).toInt(),
            outputSize = boundedOutput,
            outputDivisor = divisor,
            outputRemainder = remainder,
            outputAlignment = alignment,
        )
    }

    /**
     * Walks the NDP16 chain from the header's index at offset 10, following each next-index at
     * offset 6 until it is zero. The seen set turns a looping chain into an exception.
     */
    fun validateReceived(block: ByteArray, length: Int) {
        if (
            length < 28 ||
            length > block.size ||
            block.u16(4) != 12
        ) {
            throw IphoneUsbException.Protocol("NCM returned an invalid NTB16 header")
        }
        var position = block.u16(10)
        val seen = mutableSetOf<Int>()
        while (position != 0) {
            if (
                !seen.add(position) ||
                position < 12 ||
                position > length - 16 ||
                block.u32(position) != 0x304d434eL
            ) {
                throw IphoneUsbException.Protocol("NCM returned an invalid or CRC-appended NDP16")
            }
            val ndpLength = block.u16(position + 4)
            if (ndpLength < 16 || ndpLength % 4 != 0 || ndpLength > length - position) {
                throw IphoneUsbException.Protocol("NCM returned an invalid NDP16 length")
            }
            position = block.u16(position + 6)
        }
    }

    private fun requestNoData(connection: UsbDeviceConnection, controlInterface: Int, request: Int, value: Int) {
        // Any non-negative result, including 0, is treated as success.
        val result = connection.controlTransfer(0x21, request, value, controlInterface, null, 0, 1000)
        if (result < 0) throw IphoneUsbException.Protocol("NCM class request $request failed")
    }

    private fun align(value: Int, divisor: Int, remainder: Int): Int =
        value + (((remainder - value) and (divisor - 1)))

    private fun Int.isValidAlignment(limit: Int): Boolean =
        this >= 4 && this < limit && ((this - 1) and this) == 0

    private fun ByteArray.u16(offset: Int): Int =
        (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)

    private fun ByteArray.u32(offset: Int): Long =
        (0 until 4).fold(0L) { value, index ->
            value or ((this[offset + index].toLong() and 0xffL) shl (index * 8))
        }

    private fun put16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = value.toByte()
        bytes[offset + 1] = (value ushr 8).toByte()
    }

    private fun put32(bytes: ByteArray, offset: Int, value: Int) {
        for (index in 0 until 4) bytes[offset + index] = (value ushr (index * 8)).toByte()
    }
}
