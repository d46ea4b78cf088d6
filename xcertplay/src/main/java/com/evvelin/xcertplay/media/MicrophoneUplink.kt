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
    captureEnabled: Boolean = true,
    private val onDiagnostic: (String) -> Unit = {},
    captureRevision: Long = 0L,
    private val onCaptureFailed: (Long) -> Unit = {},
) : Closeable {
    // The capture mode in force. The worker sends microphone frames while it is on and silent
    // frames while it is off, and follows each switch from the next frame.
    @Volatile var isCaptureEnabled = captureEnabled
        private set
    // The newest capture revision seen; changes carrying an older one are ignored.
    @Volatile private var captureRevision = captureRevision
    // The revision whose capture could not be opened, or that failed while recording.
    @Volatile var failedCaptureRevision: Long? = null
        private set
    // Set while the Opus encoder was built muted, when it accepts only silence.
    private var silentEncoder = false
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
                    silenceOnly = !isCaptureEnabled,
                )
                check(encoder?.available == true) { "Negotiated Opus input is unavailable" }
                silentEncoder = !isCaptureEnabled
                backend = checkNotNull(encoder).backend
            }
            // close() sets closed before it takes the lock, so it can flip while start() holds the
            // lock; each later check abandons the start and releases what was built so far.
            if (cancelledDuringStart()) return false
            // Muted mode never opens AudioRecord, so it streams silence without touching the
            // microphone.
            if (!isCaptureEnabled) {
                val target = config.network.datagramSocket()
                socket = target
                // Binding to null picks an ephemeral local port on any address.
                target.bind(null)
                if (cancelledDuringStart()) return false
                running.set(true)
                return Thread({ stream(target) }, "legacy-carplay-muted").also {
                    it.isDaemon = true
                    it.start()
                }.let { worker = it; true }
            }
            runCatching { openRecorder() }.getOrNull() ?: run {
                if (cancelledDuringStart()) return false
                failedCaptureRevision = captureRevision
                error("No usable Android microphone source")
            }
            if (cancelledDuringStart()) return false
            val target = config.network.datagramSocket()
            socket = target
            target.bind(null)
            if (cancelledDuringStart()) return false
            running.set(true)
            worker = Thread({ stream(target) }, "legacy-carplay-mic").apply {
                isDaemon = true
                start()
            }
            true
        } catch (error: Exception) {
            Log.w(TAG, "Microphone unavailable", error)
            release(); false
        }
    }

    // Opens the preferred source, falling back to MIC, and keeps the first one that records in
    // recorder. Returns null when none does or the uplink closed meanwhile.
    private fun openRecorder(): AudioRecord? {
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
            if (closed.get()) return null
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
                        return candidate
                    }
                }
            } catch (error: SecurityException) {
                // A permission failure ends the search, because the fallback source needs the
                // same permission.
                runCatching { candidate?.release() }
                Log.w(TAG, "Microphone permission denied", error)
                return null
            } catch (_: Exception) {
            }
            // Reached only by a candidate that failed; a working one leaves through return and
            // is kept.
            runCatching { candidate?.release() }
        }
        return null
    }

    private fun cancelledDuringStart(): Boolean {
        if (!closed.get()) return false
        release()
        return true
    }

    // Runs until the uplink stops: microphone frames while capture is on, silent frames while it
    // is off. One set of counters spans both, so the packets stay in one sequence.
    private fun stream(target: DatagramSocket) {
        val counters = MicrophoneCounters()
        try {
            while (running.get() && !closed.get()) {
                val active = recorder
                if (isCaptureEnabled && active != null) capture(active, target, counters)
                else silence(target, counters)
            }
        } catch (error: Exception) {
            // After close() running is false, so an expected shutdown error is not logged.
            if (running.get()) Log.w(TAG, "Microphone stream ended", error)
        } finally {
            release()
        }
    }

    // Returns once capture is switched off, and then frees the recorder.
    private fun capture(active: AudioRecord, target: DatagramSocket, counters: MicrophoneCounters) {
        // The muted encoder accepts only silence, so capture gets a full one.
        if (silentEncoder) newEncoder()
        val pcm = ByteArray(frameBytes)
        var fill = 0
        while (running.get() && !closed.get() && isCaptureEnabled) {
            // Reads may return less than asked, so bytes accumulate until one whole frame is
            // ready.
            val count = active.read(pcm, fill, pcm.size - fill)
            if (count < 0) return captureFailed(active, count)
            if (count == 0) continue
            fill += count
            if (fill != pcm.size) continue
            sendFrame(pcm, counters, target)
            fill = 0
        }
        dropRecorder(active)
    }

    // Sends zeroed frames at the negotiated frame pace while capture is disabled.
    private fun silence(target: DatagramSocket, counters: MicrophoneCounters) {
        val silentPcm = ByteArray(frameBytes)
        val period = config.frameDurationNanos
        var nextSend = System.nanoTime()
        while (running.get() && !closed.get() && !isCaptureEnabled) {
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
    }

    @Synchronized
    private fun newEncoder() {
        val previous = encoder ?: return
        encoder = OpusEncoder(
            bitrate = config.bitrate ?: 48_000,
            sampleRate = config.sampleRate,
            channels = config.channels,
        )
        silentEncoder = false
        runCatching { previous.close() }
    }

    // Frees a recorder that capture no longer uses, unless capture was switched back on and kept
    // it.
    private fun dropRecorder(active: AudioRecord) {
        synchronized(this) {
            if (isCaptureEnabled || recorder !== active) return
            recorder = null
            runCatching { active.stop() }
            runCatching { active.release() }
        }
    }

    // A failed read ends capture but not the stream: the uplink goes on muted and reports the
    // revision whose capture failed.
    private fun captureFailed(active: AudioRecord, count: Int) {
        val revision = synchronized(this) {
            if (!running.get() || closed.get()) return
            Log.w(TAG, "Microphone read failed: $count")
            isCaptureEnabled = false
            captureRevision.also { failedCaptureRevision = it }
        }
        dropRecorder(active)
        runCatching { onCaptureFailed(revision) }
    }

    /**
     * The request pass of a capture change. A newer revision is recorded at once, and switching
     * off takes effect from the next frame; switching on waits for setCaptureEnabled, which opens
     * the microphone.
     */
    @Synchronized
    fun requestCaptureEnabled(enabled: Boolean, revision: Long) {
        if (revision < captureRevision) return
        captureRevision = revision
        if (!enabled) isCaptureEnabled = false
    }

    /**
     * Applies a capture change. Returns false only when switching on found no usable microphone,
     * and that revision is then kept in failedCaptureRevision. A closed uplink or an older revision
     * has nothing to apply; before start() only the mode is stored.
     */
    @Synchronized
    fun setCaptureEnabled(enabled: Boolean, revision: Long): Boolean {
        if (closed.get() || revision < captureRevision) return true
        captureRevision = revision
        if (!enabled || !running.get()) {
            isCaptureEnabled = enabled
            return true
        }
        if (recorder == null && runCatching { openRecorder() }.getOrNull() == null) {
            failedCaptureRevision = revision
            return false
        }
        isCaptureEnabled = true
        return true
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
