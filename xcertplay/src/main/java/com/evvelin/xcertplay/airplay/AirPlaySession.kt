/*
 * Helpers that close resources while swallowing errors, hex-encode bytes, and loosely read untyped
 * values as string-keyed maps, strings or longs.
 */
package com.evvelin.xcertplay.airplay

import java.io.Closeable

fun safeClose(c: Closeable?) {
    try {
        c?.close()
    } catch (_: Exception) {
    }
}

/**
 * Masking with 0xff makes negative bytes print as two hex digits, so -1 gives "ff".
 */
internal fun ByteArray.toHex(): String =
    joinToString("") { "%02x".format(it.toInt() and 0xff) }

internal fun asMap(value: Any?): Map<String, Any?>? {
    @Suppress("UNCHECKED_CAST")
    val m = value as? Map<Any?, Any?> ?: return null
    val out = LinkedHashMap<String, Any?>(m.size)
    // Keys with equal text, such as 1 and "1", collapse into one entry, and the later value wins.
    for ((k, v) in m) out[k.toString()] = v
    return out
}

internal fun string(value: Any?): String = (value as? String) ?: ""

internal fun long(value: Any?): Long? = (value as? Number)?.toLong()
