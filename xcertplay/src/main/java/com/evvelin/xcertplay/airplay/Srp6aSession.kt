/*
 * Holds the server side of one SRP-6a exchange and checks a client's public value and proof
 * against it. getPublicKey returns the padded server value B. verify derives the scramble value,
 * the shared secret and its SHA-512 session key. It then rebuilds the expected client proof,
 * compares it with the one given, and answers with its own proof only on a match.
 */
package com.evvelin.xcertplay.airplay

import java.math.BigInteger

class Srp6aSession(
    val salt: ByteArray,
    private val publicKeyB: BigInteger,
    private val identifier: ByteArray,
    private val verifier: BigInteger,
    private val privateExponent: BigInteger,
) {
    fun getPublicKey(): ByteArray = Srp6a.pad(publicKeyB)

    fun verify(publicKeyA: ByteArray, clientProof: ByteArray): Srp6aResult {
        val a = Srp6a.toBigInt(publicKeyA)
        val modulus = Srp6a.modulus()
        // An A that is zero modulo N would force the shared secret to zero, so it is rejected
        // before any further work.
        if (a.mod(modulus).signum() == 0) {
            return Srp6aResult(ok = false)
        }

        val u = Srp6a.toBigInt(
            AirPlayCrypto.sha512(Srp6a.pad(a), Srp6a.pad(publicKeyB)),
        )
        // The server secret is (A · v^u)^b mod N, computed in two steps.
        val base = a.multiply(verifier.modPow(u, modulus)).mod(modulus)
        val sharedSecret = base.modPow(privateExponent, modulus)
        val sessionKey = AirPlayCrypto.sha512(Srp6a.toBytes(sharedSecret))

        val hN = AirPlayCrypto.sha512(Srp6a.toBytes(modulus))
        val hG = AirPlayCrypto.sha512(Srp6a.toBytes(Srp6a.generator()))
        // XOR H(N) and H(g) byte by byte; both are SHA-512 digests of equal length.
        val hXor = ByteArray(hN.size) { index -> (hN[index].toInt() xor hG[index].toInt()).toByte() }
        val expectedProof = AirPlayCrypto.sha512(
            hXor,
            AirPlayCrypto.sha512(identifier),
            salt,
            Srp6a.pad(a),
            Srp6a.pad(publicKeyB),
            sessionKey,
        )

        if (!expectedProof.contentEquals(clientProof)) return Srp6aResult(false)

        return Srp6aResult(
            ok = true,
            sessionKey = sessionKey,
            serverProof = AirPlayCrypto.sha512(Srp6a.pad(a), clientProof, sessionKey),
        )
    }
}
