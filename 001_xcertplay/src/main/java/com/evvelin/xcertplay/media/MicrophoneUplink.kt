package com.evvelin.xcertplay.media

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.MicrophoneConfig
import com.evvelin.xcertplay.airplay.MicrophoneCounters
import com.evvelin.xcertplay.airplay.MicrophonePacketizer
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.concurrent.atomic.AtomicBoolean

internal class MicrophoneUplink(
    private val config: MicrophoneConfig,
    private val captureEnabled: Boolean = true,
    private val onDiagnostic: (String) -> Unit = {},
) : Closeable {
    private val closed = AtomicBoolean(false)
    private val running = AtomicBoolean(false)
    @Volatile private var recorder: AudioRecord? = null
    @Volatile private var socket: DatagramSocket? = null
    private var worker: Thread? = null
    private var encoder: OpusEncoder? = null
    private val frameBytes = if (config.codec == AudioCodecKind.OPUS) {
        // Opus input is a 20 ms frame of 16-bit PCM, for example 48000 / 50 × 2 channels × 2 bytes
        // = 3840 bytes.
        config.sampleRate / 50 * config.channels * 2
    } else config.frameBytes
    private var statisticsFrames = 0L
    private var encodeMaxUs = 0L
    private var sendMaxUs = 0L
    private var statisticsAtNs = 0L
    @Volatile var backend: String = if (config.codec == AudioCodecKind.LPCM)
        "LPCM" else "UNAVAILABLE"
        private set

    fun start(): Boolean = synchronized(this) {
        if (closed.get()) return false
        if (running.get()) return true
        if (config.codec != AudioCodecKind.LPCM && config.codec != AudioCodecKind.OPUS)
            return false
        try {
            require(config.channels in 1..2 && frameBytes > 0)
            if (config.codec == AudioCodecKind.OPUS) {
                encoder = OpusEncoder(
                    bitrate = config.bitrate ?: 48_000,
                    sampleRate = config.sampleRate,
                    channels = config.channels,
                    emitSilence = !captureEnabled,
                )
                check(encoder?.available == true) { "Negotiated Opus input is unavailable" }
                backend = checkNotNull(encoder).backend
            }
            // close() sets closed before it takes the lock, so it can flip while start() holds the
            // lock; each later check abandons the start and releases what was built so far.
            if (cancelledDuringStart()) return false
            // Muted mode never opens AudioRecord, so it streams silence without touching the
            // microphone.
            if (!captureEnabled) {
                val target = config.network.datagramSocket()
                socket = target
                // Binding to null picks an ephemeral local port on any address.
                target.bind(null)
                if (cancelledDuringStart()) return false
                running.set(true)
                return Thread({ silence(target) }, "legacy-carplay-muted").also {
                    it.isDaemon = true
                    it.start()
                }.let { worker = it; true }
            }
            val mask = if (config.channels == 1)
                AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
            val minimum = AudioRecord.getMinBufferSize(
                config.sampleRate,
                mask,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            check(minimum > 0) { "Unsupported Android microphone format" }
            val preferred = if (config.audioType == "telephony")
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            else MediaRecorder.AudioSource.VOICE_RECOGNITION
            for (source in listOf(preferred, MediaRecorder.AudioSource.MIC)) {
                if (cancelledDuringStart()) return false
                var candidate: AudioRecord? = null
                try {
                    candidate = AudioRecord(
                        source,
                        config.sampleRate,
                        mask,
                        AudioFormat.ENCODING_PCM_16BIT,
                        maxOf(minimum * 2, frameBytes * 4),
                    )
                    if (candidate.state == AudioRecord.STATE_INITIALIZED) {
                        candidate.startRecording()
                        if (candidate.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                            recorder = candidate
                            break
                        }
                    }
                } catch (error: SecurityException) {
                    // A permission failure ends the search, because the fallback source needs the
                    // same permission.
                    runCatching { candidate?.release() }
                    Log.w(TAG, "Microphone permission denied", error)
                    release()
                    return false
                } catch (_: Exception) {
                }
                // Reached only by a candidate that failed; a working one leaves through break and
                // is kept.
                runCatching { candidate?.release() }
            }
            val active = recorder ?: error("No usable Android microphone source")
            if (cancelledDuringStart()) return false
            val target = config.network.datagramSocket()
            socket = target
            target.bind(null)
            if (cancelledDuringStart()) return false
            running.set(true)
            worker = Thread({ capture(active, target) }, "legacy-carplay-mic").apply {
                isDaemon = true
                start()
            }
            true
        } catch (error: Exception) {
            Log.w(TAG, "Microphone unavailable", error)
            release(); false
        }
    }

    private fun cancelledDuringStart(): Boolean {
        if (!closed.get()) return false
        release()
        return true
    }

    private fun capture(active: AudioRecord, target: DatagramSocket) {
        val pcm = ByteArray(frameBytes)
        var fill = 0
        val counters = MicrophoneCounters()
        try {
            while (running.get() && !closed.get()) {
                // Reads may return less than asked, so bytes accumulate until one whole frame is
                // ready.
                val count = active.read(pcm, fill, pcm.size - fill)
                if (count < 0) error("Microphone read failed: $count")
                if (count == 0) continue
                fill += count
                if (fill != pcm.size) continue
                sendFrame(pcm, counters, target)
                fill = 0
            }
        } catch (error: Exception) {
            // After close() running is false, so an expected shutdown error is not logged.
            if (running.get()) Log.w(TAG, "Microphone stream ended", error)
        } finally {
            release()
        }
    }

    // Sends zeroed frames at the negotiated frame pace while capture is disabled.
    private fun silence(target: DatagramSocket) {
        val silentPcm = ByteArray(frameBytes)
        val counters = MicrophoneCounters()
        val period = config.frameDurationNanos
        var nextSend = System.nanoTime()
        try {
            while (running.get() && !closed.get()) {
                sendFrame(silentPcm, counters, target)
                nextSend += period
                val now = System.nanoTime()
                // When the loop is already late, the schedule restarts from now rather than
                // sending a burst of frames to catch up.
                if (nextSend < now) nextSend = now + period
                val delay = nextSend - System.nanoTime()
                // The remaining delay in nanoseconds is split into whole milliseconds and a
                // nanosecond remainder.
                if (delay > 0) Thread.sleep(delay / 1_000_000L, (delay % 1_000_000L).toInt())
            }
        } catch (error: Exception) {
            if (running.get()) Log.w(
                TAG,
                "Muted microphone stream ended exception=${error.javaClass.simpleName}",
            )
        } finally {
            release()
        }
    }

    private fun sendFrame(pcm: ByteArray, counters: MicrophoneCounters, target: DatagramSocket) {
        val sendStartedAt = System.nanoTime()
        val payloads = if (config.codec == AudioCodecKind.OPUS)
            // A missing encoder yields no packets, so nothing is sent for that frame.
            encoder?.encode(pcm) ?: emptyList()
        else listOf(MicrophonePacketizer.toWirePcm(pcm))
        val encodeDoneAt = System.nanoTime()
        for (payload in payloads) {
            // Stops mid-frame once closing, so no packet goes out on a closed socket.
            if (!running.get() || closed.get()) return
            val packet = MicrophonePacketizer.sealPacket(config.key, config.payloadType,
                counters, payload, config.samplesPerPacket)
            target.send(DatagramPacket(packet, packet.size, config.host, config.port))
        }
        val sendDoneAt = System.nanoTime()
        // Zero means no frame has been timed yet in this window.
        if (statisticsAtNs == 0L) statisticsAtNs = sendStartedAt
        statisticsFrames++
        encodeMaxUs = maxOf(encodeMaxUs, (encodeDoneAt - sendStartedAt) / 1_000)
        sendMaxUs = maxOf(sendMaxUs, (sendDoneAt - encodeDoneAt) / 1_000)
        // Report timing maxima roughly every five seconds.
        if (sendDoneAt - statisticsAtNs >= 5_000_000_000L) {
            // A failing diagnostic callback must not end the stream.
            runCatching {
                onDiagnostic(
                    "Microphone processing frames=$statisticsFrames " +
                        "encodeMaxUs=$encodeMaxUs sendMaxUs=$sendMaxUs",
                )
            }
            statisticsAtNs = sendDoneAt
            statisticsFrames = 0
            encodeMaxUs = 0
            sendMaxUs = 0
        }
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // Stopping the recorder and closing the socket wake a worker blocked in read or send, so
        // it can leave its loop.
        val thread = synchronized(this) {
            running.set(false)
            runCatching { recorder?.stop() }
            socket?.close()
            worker
        }
        thread?.interrupt()
        // Skip the join when close() runs on the worker itself, since a thread cannot wait for
        // itself.
        if (thread != null && thread !== Thread.currentThread()) {
            try { thread.join(500) } catch (_: InterruptedException) {
                Thread.currentThread().interrupt() }
        }
        // If the worker outlives the 500 ms join, only the recorder is freed here; the worker's
        // own finally block runs release() when it exits.
        if (thread?.isAlive == true) {
            runCatching { recorder?.release() }
            thread.interrupt()
        } else {
            release()
        }
    }

    @Synchronized
    private fun release() {
        running.set(false)
        val oldRecorder = recorder
        recorder = null
        oldRecorder?.let { runCatching { it.release() } }
        socket?.close(); socket = null
        val oldEncoder = encoder
        encoder = null
        runCatching { oldEncoder?.close() }
    }

    companion object { private const val TAG = "DiPlay-Legacy" }
}
