/*
 * Decodes one H.264 screen stream with MediaCodec into a Surface. Calls from the sink only queue
 * jobs; a daemon worker owns the codec, (re)starting it on each codec config or surface change,
 * turning length-prefixed NAL units into start-code form and releasing every output to the
 * surface, or without rendering while there is none. Lost or unusable frames break the reference
 * chain, so frames are skipped until the next keyframe and the recovery callback asks the phone
 * for one.
 */
package com.evvelin.xcertplay.media

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import com.evvelin.xcertplay.airplay.OwnedVideoFrame
import com.evvelin.xcertplay.airplay.VideoCodec
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.nio.ByteBuffer

internal class LegacyVideoDecoder(
    surface: Surface?,
    private val width: Int,
    private val height: Int,
    private val diagnostic: (String) -> Unit,
    private val recovery: () -> Unit,
) : Closeable {
    private val queue = VideoDecodeQueue()
    private val stats = LegacyVideoRenderStats({ report(it) })
    private val info = MediaCodec.BufferInfo()
    @Volatile
    private var running = true
    // Worker-only state: the surface asked for, the codec config and the running codec.
    private var target = surface
    private var config: ByteArray? = null
    private var codec: MediaCodec? = null
    private var inputs: Array<ByteBuffer>? = null
    private var waitingForKeyframe = true
    private var rendered = false
    // The surface the running codec draws to; read by isRenderingTo from other threads.
    @Volatile
    private var output: Surface? = null
    private val worker = Thread({ run() }, "legacy-carplay-video").apply {
        isDaemon = true
        start()
    }

    fun surface(surface: Surface?) = queue.offer(VideoJob.Output(surface))

    // Only H.264 is decoded, the one decoder every head unit has, so the codec is not consulted.
    @Suppress("UNUSED_PARAMETER")
    fun configure(codec: VideoCodec, codecData: ByteArray) = queue.offer(VideoJob.Config(codecData))

    // Takes ownership: the bytes are copied for the queue and the frame is closed at once.
    fun frame(frame: OwnedVideoFrame) {
        try {
            queue.offer(VideoJob.Frame(frame.bytes.copyOf(frame.length)))
        } finally {
            frame.close()
        }
    }

    fun isRenderingTo(surface: Surface?): Boolean = surface != null && output === surface

    private fun run() {
        try {
            while (running) {
                try {
                    when (val job = queue.poll(10)) {
                        is VideoJob.Config -> {
                            config = job.codecData
                            restart()
                        }
                        is VideoJob.Output -> {
                            target = job.surface
                            // A new codec holds no reference frames, so it needs a keyframe.
                            if (config != null) {
                                restart()
                                runCatching { recovery() }
                            }
                        }
                        is VideoJob.Frame -> decode(job)
                        VideoJob.Resync -> requestKeyframe("Video queue overflow; requesting a fresh keyframe")
                        null -> Unit
                    }
                    codec?.let(::drain)
                } catch (error: Exception) {
                    if (!running) break
                    // The codec is rebuilt from the stored config on the next frame.
                    report("Video decoder failed: ${error.javaClass.simpleName}")
                    release()
                    requestKeyframe(null)
                }
                stats.reportIfDue()
            }
        } finally {
            release()
            queue.discardFrames()
        }
    }

    private fun restart() {
        release()
        val record = config ?: return
        val (sps, pps) = parameterSets(record)
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height)
            setByteBuffer("csd-0", ByteBuffer.wrap(sps))
            setByteBuffer("csd-1", ByteBuffer.wrap(pps))
        }
        val surface = target
        val started = LegacyCodecFactory.start(MediaFormat.MIMETYPE_VIDEO_AVC, false, format, surface)
        codec = started
        inputs = started.inputBuffers
        output = surface
        rendered = false
        waitingForKeyframe = true
        report("legacy decoder=${started.name} size=${width}x$height")
    }

    private fun release() {
        output = null
        LegacyCodecFactory.release(codec)
        codec = null
        inputs = null
    }

    private fun decode(job: VideoJob.Frame) {
        val age = System.nanoTime() - job.queuedAtNs
        stats.queueAge(age)
        if (age > BACKLOG_NS) {
            stats.dropped()
            queue.discardFrames()
            return requestKeyframe("Video backlog; requesting a fresh keyframe")
        }
        val keyframe = annexB(job.nalus) ?: run {
            stats.dropped()
            return requestKeyframe("Malformed video frame")
        }
        if (waitingForKeyframe && !keyframe) return stats.dropped()
        if (codec == null) restart()
        val codec = codec ?: return stats.dropped()
        waitingForKeyframe = false
        val index = VideoInputPump.acquire({ running }, { drain(codec) }, { codec.dequeueInputBuffer(10_000L) })
        if (index < 0) {
            stats.dropped()
            return if (running) requestKeyframe("Video decoder input stalled") else Unit
        }
        val buffer = checkNotNull(inputs)[index].apply { clear() }
        if (job.nalus.size > buffer.remaining()) {
            // The slot goes back empty so the codec keeps all its input buffers.
            codec.queueInputBuffer(index, 0, 0, 0L, 0)
            stats.dropped()
            return requestKeyframe("Video access unit exceeds codec capacity")
        }
        buffer.put(job.nalus)
        vendorCall { codec.queueInputBuffer(index, 0, job.nalus.size, job.queuedAtNs / 1_000L, 0) }
        stats.queued()
    }

    private fun drain(codec: MediaCodec) {
        while (running) {
            val index = codec.dequeueOutputBuffer(info, 0L)
            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) continue
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val format = codec.outputFormat
                fun value(key: String) = if (format.containsKey(key)) format.getInteger(key) else -1
                report(
                    "legacy output width=${value(MediaFormat.KEY_WIDTH)} height=${value(MediaFormat.KEY_HEIGHT)} " +
                        "cropLeft=${value("crop-left")} cropTop=${value("crop-top")} " +
                        "cropRight=${value("crop-right")} cropBottom=${value("crop-bottom")}",
                )
                continue
            }
            if (index < 0) return
            val render = output != null
            vendorCall { codec.releaseOutputBuffer(index, render) }
            stats.released(render)
            if (render && !rendered) {
                rendered = true
                report("first frame rendered")
            }
        }
    }

    // Codec calls can block inside vendor code; the stats keep the longest one.
    private inline fun vendorCall(block: () -> Unit) {
        stats.vendorCallStarted()
        try {
            block()
        } finally {
            stats.vendorCallFinished()
        }
    }

    // message is null when the failure was already reported.
    private fun requestKeyframe(message: String?) {
        message?.let(::report)
        waitingForKeyframe = true
        runCatching { recovery() }
    }

    private fun report(message: String) {
        runCatching { diagnostic(message) }
    }

    override fun close() {
        running = false
        if (worker !== Thread.currentThread()) {
            try {
                worker.join(500L)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    private companion object {
        // A frame that waited this long in the queue is too late to show.
        const val BACKLOG_NS = 500_000_000L
        val START_CODE = byteArrayOf(0, 0, 0, 1)

        /**
         * Replaces each 4-byte NAL length with a start code, in place. Returns whether an IDR slice
         * (type 5) is among the units, or null when the lengths do not fill the frame exactly.
         */
        fun annexB(nalus: ByteArray): Boolean? {
            var offset = 0
            var keyframe = false
            while (offset + 4 < nalus.size) {
                val length = ByteBuffer.wrap(nalus, offset, 4).int
                if (length <= 0 || length > nalus.size - offset - 4) return null
                START_CODE.copyInto(nalus, offset)
                if (nalus[offset + 4].toInt() and 0x1F == 5) keyframe = true
                offset += 4 + length
            }
            return if (offset == nalus.size && offset > 0) keyframe else null
        }

        /**
         * avcC: five header bytes, a 5-bit count of SPS, each with a 16-bit length, then an 8-bit
         * count of PPS likewise. MediaCodec takes them with start codes as csd-0 and csd-1.
         */
        fun parameterSets(record: ByteArray): Pair<ByteArray, ByteArray> {
            val input = ByteBuffer.wrap(record)
            input.position(5)
            fun sets(count: Int) = ByteArrayOutputStream().apply {
                repeat(count) {
                    val set = ByteArray(input.short.toInt() and 0xFFFF).also { input.get(it) }
                    write(START_CODE)
                    write(set)
                }
            }.toByteArray()
            val sps = sets(input.get().toInt() and 0x1F)
            val pps = sets(input.get().toInt() and 0xFF)
            return sps to pps
        }
    }
}
