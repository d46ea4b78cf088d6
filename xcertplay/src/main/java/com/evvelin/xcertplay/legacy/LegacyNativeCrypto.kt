/*
 * Installs a native ChaCha20 frame opener into AirPlayCrypto, but only when the native library
 * loads and passes a round-trip self-test. install reads the lazily computed availability flag,
 * then registers a factory that wraps nativeAccess through createOpener, or registers null. Each
 * opener keeps its own copy of the key, validates frames with AirPlayCrypto, and delegates to
 * NativeAccess.openInto. On any failure it zeroes the plaintext region of the output before
 * rethrowing.
 */
package com.evvelin.xcertplay.legacy

import com.evvelin.xcertplay.airplay.AirPlayCrypto
import org.bouncycastle.crypto.InvalidCipherTextException

/**
 * Optional native AEAD acceleration for frame decryption.
 * If the native library is absent or its self-test fails, no native frame opener is installed.
 */
object LegacyNativeCrypto {
    /**
     * Only open is abstract, so an implementation that supplies just open gets an openInto that
     * copies open's result into the caller's buffer.
     */
    interface NativeAccess {
        fun open(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertext: ByteArray, length: Int): ByteArray

        fun openInto(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertext: ByteArray,
                     length: Int, output: ByteArray): Int {
            // The returned plaintext length bounds both the copy and the zeroing below; if
            // validation throws, the output is left untouched.
            val plaintextLength = AirPlayCrypto.validateFrameOutput(ciphertext, length,
                nonce, aad, output)
            // Writing plaintext into the key array would destroy the key, so an output that is the
            // same array is rejected.
            if (output === key) require(false) { "Output must not alias the frame key" }
            try {
                val openedPlain = open(key, nonce, aad, ciphertext, length)
                // A length mismatch throws IllegalStateException, which the catch below turns into
                // zeroing and a rethrow.
                if (openedPlain.size != plaintextLength) check(false)
                openedPlain.copyInto(output)
                return plaintextLength
            } catch (error: Exception) {
                // Only the plaintext region is cleared, so bytes past it keep their contents,
                // which selfTest relies on.
                output.fill(0, 0, plaintextLength)
                throw error
            }
        }
    }

    /**
     * Both methods are bound to JNI functions, so openInto writes directly into the buffer instead
     * of copying through open.
     */
    private val nativeAccess = object : NativeAccess {
        override fun open(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertext: ByteArray, length: Int): ByteArray =
            openNative(key, nonce, aad, ciphertext, length)

        override fun openInto(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertext: ByteArray,
                              length: Int, output: ByteArray): Int =
            openIntoNative(key, nonce, aad, ciphertext, length, output)
    }

    /**
     * The load and self-test run once, on first read. A missing library surfaces as a
     * LinkageError, and any other exception also counts as unavailable.
     */
    private val available: Boolean by lazy {
        try {
            System.loadLibrary("diplay_crypto")
            selfTest(nativeAccess)
        } catch (_: LinkageError) {
            false
        } catch (_: Exception) {
            false
        }
    }

    fun install(): Boolean {
        val ok = available
        // When the native path is unavailable, null is registered rather than leaving an earlier
        // factory in place.
        AirPlayCrypto.setFrameOpenerFactory(
            if (ok) ({ key -> createOpener(key, nativeAccess) }) else null
        )
        return ok
    }

    internal fun createOpener(key: ByteArray, access: NativeAccess): AirPlayCrypto.FrameOpener {
        if (key.size != 32) throw IllegalArgumentException("ChaCha20 requires a 32-byte key")
        // The copy shields the opener from later changes to the caller's array, and the alias
        // check compares against it.
        val ownedKey = key.copyOf()
        return object : AirPlayCrypto.FrameOpener {
            override val backend = "NATIVE"

            // Synchronized on the opener instance, so calls that share one key copy are
            // serialized.
            @Synchronized
            override fun open(ciphertext: ByteArray, length: Int, nonce: ByteArray, aad: ByteArray): ByteArray {
                AirPlayCrypto.validateFrameInput(ciphertext, length, nonce, aad)
                // Plaintext is the frame minus the 16-byte authentication tag.
                val output = ByteArray(length - 16)
                openInto(ciphertext, length, nonce, aad, output)
                return output
            }

            @Synchronized
            override fun openInto(ciphertext: ByteArray, length: Int, nonce: ByteArray,
                                  aad: ByteArray, output: ByteArray): Int {
                val plaintextLength = AirPlayCrypto.validateFrameOutput(ciphertext, length,
                    nonce, aad, output)
                require(output !== ownedKey) { "Output must not alias the frame key" }
                try {
                    val count = access.openInto(ownedKey, nonce, aad, ciphertext, length, output)
                    check(count == plaintextLength)
                    return count
                } catch (error: Exception) {
                    output.fill(0, 0, plaintextLength)
                    throw error
                }
            }
        }
    }

    internal fun selfTest(access: NativeAccess): Boolean {
        // Fixed vectors are sealed by AirPlayCrypto.chachaSeal, so the native open must agree with
        // it. For example, 257 plaintext bytes become 273 sealed bytes, and the 264-byte output
        // has 7 trailing 0x5A sentinels.
        val key = ByteArray(32) { (it * 3 + 1).toByte() }
        val nonce = ByteArray(12) { (it + 7).toByte() }
        val aad = ByteArray(128) { it.toByte() }
        val plain = ByteArray(257) { (it * 7).toByte() }
        val sealed = AirPlayCrypto.chachaSeal(key, nonce, plain, aad)
        val output = ByteArray(plain.size + 7) { 0x5A }
        if (access.openInto(key, nonce, aad, sealed, sealed.size, output) != plain.size) return false
        for (index in plain.indices) if (plain[index] != output[index]) return false
        for (index in plain.size until output.size) if (output[index] != 0x5A.toByte()) return false
        // A tampered tag must be rejected, zeroing only the plaintext region of the output.
        val tampered = sealed.copyOf()
        // Flipping the low bit of the last byte corrupts the authentication tag.
        tampered[tampered.lastIndex] = (tampered.last().toInt() xor 1).toByte()
        return try {
            access.openInto(key, nonce, aad, tampered, tampered.size, output)
            false
        } catch (_: InvalidCipherTextException) {
            plain.indices.all { output[it] == 0.toByte() } &&
                (plain.size until output.size).all { output[it] == 0x5A.toByte() }
        }
    }

    /**
     * These bindings resolve only after the library load succeeds.
     */
    @JvmStatic private external fun openNative(key: ByteArray, nonce: ByteArray,
                                               aad: ByteArray, ciphertext: ByteArray, length: Int): ByteArray

    @JvmStatic private external fun openIntoNative(key: ByteArray, nonce: ByteArray,
                                                   aad: ByteArray, ciphertext: ByteArray,
                                                   length: Int, output: ByteArray): Int
}
