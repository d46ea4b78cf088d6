/*
 * Loops, draining output and trying to dequeue an input index. It returns the first non-negative
 * index, or -1 once running() is false or timeoutNs (500 ms by default) has passed.
 */
package com.evvelin.xcertplay.media

import java.util.concurrent.TimeUnit

object VideoInputPump {
    fun acquire(
        running: () -> Boolean,
        drain: () -> Unit,
        dequeue: () -> Int,
        nanoTime: () -> Long = System::nanoTime,
        timeoutNs: Long = TimeUnit.MILLISECONDS.toNanos(500)
    ): Int {
        val start = nanoTime()
        while (running()) {
            drain()
            val index = dequeue()
            if (index >= 0) return index
            if (nanoTime() - start >= timeoutNs) return -1
        }
        return -1
    }
}
