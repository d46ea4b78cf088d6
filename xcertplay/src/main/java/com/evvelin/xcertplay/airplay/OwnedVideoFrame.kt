package com.evvelin.xcertplay.airplay

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One video frame held in a buffer that may be larger than the frame: the first [length] bytes of
 * [bytes] are valid. close hands the buffer back to its owner, once.
 */
class OwnedVideoFrame(
    val bytes: ByteArray,
    val length: Int,
    private val release: (ByteArray) -> Unit = {},
) : Closeable {
    private val closed = AtomicBoolean(false)

    override fun close() {
        if (closed.compareAndSet(false, true)) release(bytes)
    }
}
