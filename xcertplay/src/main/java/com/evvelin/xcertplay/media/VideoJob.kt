package com.evvelin.xcertplay.media

import android.view.Surface

/**
 * Work for the video decoder thread, in arrival order. Only Frame and Resync are ever dropped by
 * VideoDecodeQueue.
 */
sealed class VideoJob {
    // An avcC record with the stream's parameter sets.
    class Config(val codecData: ByteArray) : VideoJob()

    // One access unit of NAL units, each with a 4-byte big-endian length.
    class Frame(val nalus: ByteArray, val queuedAtNs: Long = System.nanoTime()) : VideoJob()

    class Output(val surface: Surface?) : VideoJob()

    // Frames were dropped: decoding must wait for a fresh keyframe.
    object Resync : VideoJob()
}
