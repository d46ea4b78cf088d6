/*
 * Seals and opens ChaCha20-Poly1305 data with BouncyCastle, and hashes byte parts with SHA-512.
 * Frames are opened through a FrameOpener made per key. frameOpener uses the installed factory if
 * one is set, else a BouncyCastle opener. validateFrameInput and validateFrameOutput hold the size
 * checks, so any opener can apply the same bounds before decrypting.
 */
package com.evvelin.xcertplay.airplay

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import java.security.MessageDigest

object AirPlayCrypto {
    private const val TAG_BYTES = 16

    /**
     * Opens ChaCha20-Poly1305 frames under one key: the first length bytes of ciphertext are the
     * sealed data followed by its 16-byte tag. A failed tag raises InvalidCipherTextException.
     */
    interface FrameOpener {
        val backend: String

        fun open(ciphertext: ByteArray, length: Int, nonce: ByteArray, aad: ByteArray): ByteArray

        fun openInto(ciphertext: ByteArray, length: Int, nonce: ByteArray, aad: ByteArray, output: ByteArray): Int
    }

    /**
     * Volatile so that a factory set on one thread is seen by frameOpener calls on others. Openers
     * made before the change keep their backend.
     */
    @Volatile
    private var frameOpenerFactory: ((ByteArray) -> FrameOpener)? = null

    /** null goes back to the BouncyCastle opener. */
    fun setFrameOpenerFactory(factory: ((ByteArray) -> FrameOpener)?) {
        frameOpenerFactory = factory
    }

    /**
     * The default opener keeps a copy of the key, so later writes to the caller's array do not
     * change it. A factory receives the caller's array itself.
     */
    fun frameOpener(key: ByteArray): FrameOpener = frameOpenerFactory?.invoke(key) ?: BcFrameOpener(key.copyOf())

    fun sha512(vararg parts: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-512")
        for (part in parts) digest.update(part)
        return digest.digest()
    }

    /** Returns the ciphertext followed by the 16-byte tag. */
    fun chachaSeal(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305()
        // The tag length is given in bits: 16 * 8 = 128.
        cipher.init(true, AEADParameters(KeyParameter(key), TAG_BYTES * 8, nonce, aad))
        // The output holds the ciphertext and the tag, for example 100 plaintext bytes give 116.
        val out = ByteArray(plaintext.size + TAG_BYTES)
        val written = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
        cipher.doFinal(out, written)
        return out
    }

    fun validateFrameInput(ciphertext: ByteArray, length: Int, nonce: ByteArray, aad: ByteArray) {
        // Length must cover at least the tag and stay within the array. With a 100-byte array, 16
        // to 100 pass and 15 is rejected.
        require(length in TAG_BYTES..ciphertext.size) { "Frame length $length is outside 16..${ciphertext.size}" }
        require(nonce.size == 12) { "ChaCha20-Poly1305 requires a 12-byte nonce" }
    }

    /** Returns the plaintext length, length - 16, once output can hold it. */
    fun validateFrameOutput(ciphertext: ByteArray, length: Int, nonce: ByteArray, aad: ByteArray, output: ByteArray): Int {
        validateFrameInput(ciphertext, length, nonce, aad)
        // For example, a length of 116 leaves 100 plaintext bytes.
        val plaintextLength = length - TAG_BYTES
        require(output.size >= plaintextLength) { "Output holds ${output.size} of $plaintextLength bytes" }
        return plaintextLength
    }

    private class BcFrameOpener(private val key: ByteArray) : FrameOpener {
        override val backend = "BC"
        private val cipher = ChaCha20Poly1305()

        @Synchronized
        override fun open(ciphertext: ByteArray, length: Int, nonce: ByteArray, aad: ByteArray): ByteArray {
            validateFrameInput(ciphertext, length, nonce, aad)
            val output = ByteArray(length - TAG_BYTES)
            openInto(ciphertext, length, nonce, aad, output)
            return output
        }

        @Synchronized
        override fun openInto(ciphertext: ByteArray, length: Int, nonce: ByteArray, aad: ByteArray, output: ByteArray): Int {
            val plaintextLength = validateFrameOutput(ciphertext, length, nonce, aad, output)
            try {
                // Each frame re-initialises the cipher with its own nonce and additional data.
                cipher.init(false, AEADParameters(KeyParameter(key), TAG_BYTES * 8, nonce, aad))
                // All length bytes go in, tag included. In decrypt mode BouncyCastle holds back
                // the last 16 as the tag and doFinal checks them.
                val written = cipher.processBytes(ciphertext, 0, length, output, 0)
                cipher.doFinal(output, written)
                return plaintextLength
            } catch (error: InvalidCipherTextException) {
                // As with the native opener, a failed frame leaves no partial plaintext.
                output.fill(0, 0, plaintextLength)
                // Only after the plaintext bytes are zeroed is the tag failure passed on to the
                // caller.
                throw error
            }
        }
    }
}
