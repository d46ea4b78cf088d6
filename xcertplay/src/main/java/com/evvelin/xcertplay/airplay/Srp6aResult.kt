/*
 * Result of checking an SRP client proof, with the key and server proof set on success.
 */
package com.evvelin.xcertplay.airplay

data class Srp6aResult(
    val ok: Boolean,
    val sessionKey: ByteArray? = null,
    val serverProof: ByteArray? = null,
)
