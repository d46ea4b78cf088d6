/*
 * Runs the client half of SRP-6a by hand against an Srp6aSession that holds the server's verifier
 * and secret b, then checks which client proofs it accepts. The test derives x, the verifier, k
 * and B itself. A passing result therefore ties the session to the same SHA-512 hashing and
 * padding that the client uses.
 */
package com.evvelin.xcertplay.airplay

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigInteger

@RunWith(RobolectricTestRunner::class)
class Srp6aSessionTest {
    private val n = Srp6a.modulus()
    private val g = Srp6a.generator()
    private val identifier = "Pair-Setup".toByteArray()
    private val salt = ByteArray(16) { (it + 1).toByte() }

    /**
     * x = SHA-512(salt, SHA-512(identifier, ":" + password)). It is used both for the server's
     * verifier and for the client's secret.
     */
    private fun x(password: String) =
        Srp6a.toBigInt(AirPlayCrypto.sha512(salt, AirPlayCrypto.sha512(identifier, ":$password".toByteArray())))

    @Test
    fun verifyAcceptsTheRightPasswordOnly() {
        val verifier = g.modPow(x("3939"), n)
        val b = BigInteger("1234567890abcdef1234567890abcdef", 16)
        // k hashes the modulus together with the padded generator, and B = k·v + g^b mod n.
        val k = Srp6a.toBigInt(AirPlayCrypto.sha512(Srp6a.toBytes(n), Srp6a.pad(g)))
        val publicB = k.multiply(verifier).add(g.modPow(b, n)).mod(n)
        val session = Srp6aSession(salt, publicB, identifier, verifier, b)

        val a = BigInteger("fedcba0987654321fedcba0987654321", 16)
        val publicA = g.modPow(a, n)
        // u hashes the padded A together with the bytes the session gives as its public key, so
        // both sides must derive the same u.
        val u = Srp6a.toBigInt(AirPlayCrypto.sha512(Srp6a.pad(publicA), session.getPublicKey()))

        // The client's proof for its public key and shared secret.
        fun proof(publicA: BigInteger, secret: BigInteger): Pair<ByteArray, ByteArray> {
            val sessionKey = AirPlayCrypto.sha512(Srp6a.toBytes(secret))
            val hN = AirPlayCrypto.sha512(Srp6a.toBytes(n))
            val hG = AirPlayCrypto.sha512(Srp6a.toBytes(g))
            return AirPlayCrypto.sha512(
                ByteArray(hN.size) { (hN[it].toInt() xor hG[it].toInt()).toByte() },
                AirPlayCrypto.sha512(identifier), salt, Srp6a.pad(publicA), Srp6a.pad(publicB), sessionKey,
            ) to sessionKey
        }

        // The client side of SRP-6a: S = (B - k g^x)^(a + u x).
        fun clientProof(password: String): Pair<ByteArray, ByteArray> {
            val x = x(password)
            return proof(publicA, publicB.subtract(k.multiply(g.modPow(x, n))).mod(n).modPow(a.add(u.multiply(x)), n))
        }

        val (goodProof, sessionKey) = clientProof("3939")
        val result = session.verify(Srp6a.toBytes(publicA), goodProof)
        assertTrue(result.ok)
        assertArrayEquals(sessionKey, result.sessionKey)
        // The server proof is SHA-512 of the padded A, the client proof and the session key.
        assertArrayEquals(AirPlayCrypto.sha512(Srp6a.pad(publicA), goodProof, sessionKey), result.serverProof)

        // A password one digit off gives a different x, and so a different secret and proof.
        assertFalse(session.verify(Srp6a.toBytes(publicA), clientProof("3940").first).ok)
        // With A congruent to zero the secret is zero whatever the password, so its proof is
        // refused.
        assertFalse(session.verify(Srp6a.toBytes(n), proof(n, BigInteger.ZERO).first).ok)
    }
}
