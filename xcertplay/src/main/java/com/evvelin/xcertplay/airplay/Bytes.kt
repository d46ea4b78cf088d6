/*
 * Joins the parts end to end into one new array sized by their total length. No parts give an
 * empty array.
 */
package com.evvelin.xcertplay.airplay

fun concatBytes(vararg parts: ByteArray): ByteArray {
    val out = ByteArray(parts.sumOf { it.size })
    var position = 0
    for (part in parts) {
        part.copyInto(out, position)
        position += part.size
    }
    return out
}
