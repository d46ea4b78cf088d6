/*
 * Reuses byte arrays for video frames instead of allocating a new array for every frame. acquire
 * takes the smallest retained array that fits, or allocates a new one, and wraps it with a
 * callback that hands it back to recycle. recycle keeps retained arrays within the frame-count and
 * byte limits, evicting the oldest first. The instance lock guards all state, and close drops
 * retained arrays so later acquires fail.
 */
package com.evvelin.xcertplay.airplay

import java.io.Closeable
import java.util.ArrayDeque

class VideoFramePool(
    private val maxRetainedBytes: Int = 4 * 1024 * 1024,
    private val maxRetainedFrames: Int = 8,
) : Closeable {
    init {
        require(maxRetainedBytes >= 0 && maxRetainedFrames >= 0)
    }

    private val buffers = ArrayDeque<ByteArray>()
    private var retainedBytes = 0
    private var closed = false
    private val returnBuffer: (ByteArray) -> Unit = { recycle(it) }

    @Synchronized
    fun acquire(length: Int): OwnedVideoFrame {
        check(!closed) { "Video frame pool is closed" }
        require(length in 0..8 * 1024 * 1024)
        // Smallest power-of-two multiple of 1024 that fits the frame
        val desiredCapacity = generateSequence(1024) { it * 2 }
            .first { capacity -> capacity >= length }
        var bestIndex = -1
        for ((index, buffer) in buffers.withIndex()) {
            if (buffer.size >= desiredCapacity && (bestIndex < 0 || buffer.size < buffers.elementAt(bestIndex).size)) {
                bestIndex = index
            }
        }
        val buffer = if (bestIndex >= 0) {
            val recycled = buffers.elementAt(bestIndex)
            buffers.remove(recycled)
            retainedBytes -= recycled.size
            recycled
        } else {
            ByteArray(desiredCapacity)
        }
        return OwnedVideoFrame(buffer, length, returnBuffer)
    }

    @Synchronized
    private fun recycle(buffer: ByteArray) {
        if (closed || buffer.size > maxRetainedBytes || maxRetainedFrames == 0) return
        // Evicts the oldest arrays until both the frame-count and byte limits leave room for this
        // one.
        while (
            buffers.isNotEmpty() &&
            (buffers.size >= maxRetainedFrames || retainedBytes + buffer.size > maxRetainedBytes)
        ) {
            retainedBytes -= buffers.removeFirst().size
        }
        buffers.addLast(buffer)
        retainedBytes += buffer.size
    }

    @Synchronized
    override fun close() {
        closed = true
        buffers.clear()
        retainedBytes = 0
    }
}
