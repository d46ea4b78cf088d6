/*
 * Holds the fixed SRP-6a modulus and generator and converts between BigInteger and unsigned
 * big-endian bytes. pad gives fixed-width bytes sized to the modulus.
 */
package com.evvelin.xcertplay.airplay

import java.math.BigInteger

/**
 * The 3072-bit SRP group of RFC 5054 (appendix A), with the byte conversions SRP-6a uses.
 */
object Srp6a {
    private val N = BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
            "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
            "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
            "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
            "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
            "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
            "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
            "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
            "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
            "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
            "D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
            "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
        16,
    )
    /**
     * The generator paired with this 3072-bit modulus.
     */
    private val G = BigInteger.valueOf(5)
    /**
     * The modulus width in bytes: 3072 bits / 8 = 384.
     */
    private const val LENGTH = 384

    fun modulus(): BigInteger = N

    fun generator(): BigInteger = G

    /**
     * Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or more does not give a
     * negative number.
     */
    fun toBigInt(bytes: ByteArray): BigInteger = BigInteger(1, bytes)

    /** Big-endian bytes without a sign byte. */
    fun toBytes(value: BigInteger): ByteArray {
        val bytes = value.toByteArray()
        // toByteArray adds a zero sign byte when the top bit is set. For example, 128 gives [0x00,
        // 0x80], trimmed to [0x80]. Zero gives [0x00] of size 1 and is kept.
        return if (bytes.size > 1 && bytes[0] == 0.toByte()) bytes.copyOfRange(1, bytes.size) else bytes
    }

    /** Left-padded with zeros to the length of N. */
    fun pad(value: BigInteger): ByteArray {
        val bytes = toBytes(value)
        // For example, a 383-byte value gets one zero byte in front. A value of 384 bytes or more
        // is returned as is.
        return if (bytes.size >= LENGTH) bytes else ByteArray(LENGTH - bytes.size) + bytes
    }
}
