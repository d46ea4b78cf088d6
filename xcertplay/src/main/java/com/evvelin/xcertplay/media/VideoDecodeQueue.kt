/*
 * Holds video jobs first in, first out, with frames capped by count and by total size. On overflow
 * the pending frames are flushed behind one Resync marker, while other job kinds are kept.
 */
package com.evvelin.xcertplay.media

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class VideoDecodeQueue(
    private val maxFrames: Int = 60,
    private val maxBytes: Int = 8 * 1024 * 1024
) {
    private val jobs = LinkedBlockingQueue<VideoJob>()

    @Synchronized
    fun offer(job: VideoJob) {
        if (job is VideoJob.Frame) {
            val frames = jobs.filterIsInstance<VideoJob.Frame>()
            val pendingBytes = frames.sumOf { it.nalus.size.toLong() }
            // With 60 frames pending, the next frame removes them, queues Resync, then queues
            // itself.
            if (
                frames.size >= maxFrames ||
                pendingBytes + job.nalus.size > maxBytes
            ) {
                discardFrames()
                jobs.offer(VideoJob.Resync)
            }
            // A frame larger than maxBytes on its own is dropped after the flush.
            if (job.nalus.size > maxBytes) return
        }
        jobs.offer(job)
    }

    @Synchronized
    fun discardFrames() {
        jobs.removeIf { it is VideoJob.Frame || it is VideoJob.Resync }
    }

    fun poll(timeoutMillis: Long) =
        jobs.poll(timeoutMillis, TimeUnit.MILLISECONDS)
}
