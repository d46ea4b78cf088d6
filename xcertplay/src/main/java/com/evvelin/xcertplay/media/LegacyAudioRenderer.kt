/*
 * Plays one incoming RTP audio stream: `submit` queues packets from any thread, and a daemon
 * worker thread turns them into 16-bit PCM and writes that PCM to an AudioTrack. LPCM payloads are
 * byte-swapped and written directly. AAC and Opus go through a MediaCodec, and Opus falls back to
 * a software decoder when the codec cannot start. `start` must be called once to launch the
 * worker. `close` stops it, and the worker's `finally` block releases the track, the decoders and
 * the queue. The codec, its buffer arrays, `rate` and `channels` are touched only by the worker,
 * while `running` and `track` are volatile because `close` reads and changes them from another
 * thread.
 */
package com.evvelin.xcertplay.media

import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.AudioFormat
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Plays one AirPlay audio stream through an AudioTrack, decoding AAC and Opus
 * with MediaCodec (or a software Opus decoder as fallback) on a worker thread.
 */
internal class LegacyAudioRenderer(
    private val format: AudioFormat,
    advanced: Boolean,
    mediaChannel: Int,
    navigationChannel: Int,
    private val mediaBufferMillis: Int,
    private val focus: LegacyAudioFocus,
    private val report: (String) -> Unit,
) : Closeable {
    /**
     * Holds the whole RTP packet, 12-byte header included, and the caller's sample counter, which
     * `handle` turns into a presentation time.
     */
    private data class Packet(val bytes: ByteArray, val sample: Int)

    /**
     * The mapping mode depends on `advanced`, and the chosen channel decides whether the track is
     * sized as media, which route candidates are tried and whether silence counts as output.
     */
    private val selection = AudioChannelMapper.map(
        format.audioType,
        format.payloadType,
        if (advanced) {
            AudioChannelMappingMode.AUTOMOTIVE_BUS
        } else {
            AudioChannelMappingMode.MOBILE_COMPATIBLE
        },
    )
    /**
     * The caller-supplied stream override applies only to the media and navigation channels. Every
     * other channel passes 0.
     */
    private val streamOverride = when (selection.channel) {
        AudioChannel.MEDIA -> mediaChannel
        AudioChannel.NAVIGATION -> navigationChannel
        else -> 0
    }
    /**
     * Bounded to 192 packets. When it is full, `submit` drops the newest packet rather than
     * blocking the network thread.
     */
    private val queue = ArrayBlockingQueue<Packet>(192)
    @Volatile
    private var running = true
    private var codec: MediaCodec? = null
    private var inputs: Array<ByteBuffer>? = null
    private var outputs: Array<ByteBuffer>? = null
    private val info = MediaCodec.BufferInfo()
    private var softwareOpus: LegacySoftwareOpusDecoder? = null
    @Volatile
    private var track: AudioTrack? = null
    /**
     * Set from the route that succeeds in `createTrack` and reported to `focus` and
     * `outputListener`. It keeps STREAM_MUSIC until a track exists.
     */
    private var volumeControlStream = AudioManager.STREAM_MUSIC
    /**
     * Starts from the negotiated format, but `drain` replaces both `rate` and `channels` when the
     * decoder reports a different output format.
     */
    private var rate = format.sampleRate
    private var channels = format.channels
    private val droppedLogged = AtomicBoolean(false)
    private val receivedPackets = AtomicLong()
    private val receivedBytes = AtomicLong()
    private var decodedBytes = 0L
    private var writtenBytes = 0L
    /**
     * Names the step the worker was in, so the failure log in `run` can say where an exception
     * came from.
     */
    private var stage = "init"
    /**
     * Called with the channel, the volume-control stream and whether output is active. Exceptions
     * it throws are swallowed at every call site.
     */
    var outputListener: ((AudioChannel, Int, Boolean) -> Unit)? = null

    private val worker = Thread(
        { run() },
        "legacy-carplay-audio",
    ).apply { isDaemon = true }

    fun start() = worker.start()

    /**
     * Packets shorter than an RTP header, or arriving after stop, are ignored. The byte counter
     * excludes the 12 header bytes.
     */
    fun submit(rtp: ByteArray, sample: Int) {
        if (!running || rtp.size < RTP_HEADER) return
        receivedBytes.addAndGet((rtp.size - RTP_HEADER).toLong())
        if (receivedPackets.incrementAndGet() == 1L) {
            diagnostic(
                "Audio firstRtp codec=${format.codec} rate=${format.sampleRate} " +
                    "channels=${format.channels} bytes=${rtp.size - RTP_HEADER}",
            )
        }
        // The "queue full" message is logged only once per renderer, however many packets are
        // dropped later.
        if (!queue.offer(Packet(rtp, sample)) && droppedLogged.compareAndSet(false, true)) {
            diagnostic("Audio queue full; dropping newest packet")
        }
    }

    /**
     * The decoder and the track must both exist before the loop starts. The 10 ms poll means
     * `drain` still runs about every 10 ms when no packets arrive, so decoded audio keeps flowing.
     */
    private fun run() {
        try {
            if (format.codec != AudioCodecKind.LPCM) initDecoder()
            createTrack()
            while (running) {
                queue.poll(10, TimeUnit.MILLISECONDS)?.let(::handle)
                stage = "decoder-output"
                codec?.let(::drain)
            }
        } catch (interrupted: InterruptedException) {
        } catch (error: Exception) {
            // An exception raised after `close` has cleared `running` is not reported, because
            // shutdown commonly causes it.
            if (running) {
                diagnostic(
                    "Audio failed stage=$stage codec=${format.codec} " +
                        "exception=${error.javaClass.simpleName}",
                )
            }
        } finally {
            // Clearing `running` first makes a late `submit` return early, so packets stop being
            // queued while resources are freed.
            running = false
            releaseTrack()
            LegacyCodecFactory.release(codec)
            codec = null
            runCatching { softwareOpus?.close() }
            softwareOpus = null
            queue.clear()
            diagnostic(
                "Audio ended codec=${format.codec} packets=${receivedPackets.get()} " +
                    "inputBytes=${receivedBytes.get()} decodedPCM=$decodedBytes writtenPCM=$writtenBytes",
            )
        }
    }

    private fun initDecoder() {
        stage = "decoder-init"
        // `initDecoder` runs only for non-LPCM streams, so any codec other than AAC-LC is treated
        // as Opus here.
        val mime = if (format.codec == AudioCodecKind.AAC_LC) {
            MediaFormat.MIMETYPE_AUDIO_AAC
        } else {
            MediaFormat.MIMETYPE_AUDIO_OPUS
        }
        val config = if (format.codec == AudioCodecKind.OPUS) {
            opusFormat(false, sampleRate = rate, channels = channels)
        } else {
            MediaFormat.createAudioFormat(mime, rate, channels).apply {
                setInteger(MediaFormat.KEY_IS_ADTS, 1)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65_536)
                // AudioSpecificConfig: object type, sampling frequency index, channel configuration.
                val profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC
                // Packs a 5-bit object type, a 4-bit frequency index and a 4-bit channel
                // configuration. For AAC-LC (2), index 4 and 2 channels this gives 4096 + 512 + 16
                // = 0x1210, so csd-0 is the bytes 0x12 and 0x10.
                val aacConfiguration = (
                    profile shl 11
                    ) or (
                    MediaCodecSupport.aacFrequencyIndex(rate) shl 7
                    ) or (
                    channels shl 3
                    )
                setByteBuffer(
                    "csd-0",
                    ByteBuffer.wrap(
                        byteArrayOf(
                            (aacConfiguration ushr 8).toByte(),
                            aacConfiguration.toByte(),
                        ),
                    ),
                )
            }
        }
        // A failed start clears the codec and its buffers. AAC rethrows, which ends the worker,
        // while Opus carries on with the software decoder.
        try {
            codec = LegacyCodecFactory.start(mime, false, config).also {
                inputs = it.inputBuffers
                outputs = it.outputBuffers
            }
        } catch (error: Exception) {
            LegacyCodecFactory.release(codec)
            codec = null
            inputs = null
            outputs = null
            if (format.codec != AudioCodecKind.OPUS) throw error
            softwareOpus = LegacySoftwareOpusDecoder(rate, channels)
            diagnostic(
                "Audio softwareDecoder codec=OPUS rate=$rate channels=$channels " +
                    "backend=${softwareOpus?.backend}",
            )
        }
        diagnostic(
            "Audio decoderReady codec=${format.codec} rate=$rate channels=$channels " +
                "backend=${softwareOpus?.backend ?: "SYSTEM"}",
        )
    }

    private fun createTrack() {
        stage = "track-init"
        // Only mono and stereo can be mapped to an output mask, and a decoder format change to any
        // other count also fails here.
        require(channels in 1..2) { "Unsupported channel count" }
        val mask = if (channels == 1) {
            android.media.AudioFormat.CHANNEL_OUT_MONO
        } else {
            android.media.AudioFormat.CHANNEL_OUT_STEREO
        }
        val minimum = AudioTrack.getMinBufferSize(
            rate,
            mask,
            android.media.AudioFormat.ENCODING_PCM_16BIT,
        )
        // A non-positive minimum buffer size means the platform rejects this rate or mask, so the
        // worker stops with the rate in its message.
        check(minimum > 0) { "Unsupported PCM rate $rate" }
        val plan = MediaAudioBuffer.plan(
            selection.channel == AudioChannel.MEDIA,
            rate,
            channels,
            minimum,
            mediaBufferMillis,
        )
        diagnostic(
            "Audio trackPlan rate=$rate channels=$channels " +
                "minimum=$minimum capacity=${plan.trackBufferBytes}",
        )
        // Keeps the most recent route error so that, if every route fails, it becomes the cause of
        // the final exception.
        var failure: Exception? = null
        // Routes are tried in order, and the first track that initialises and actually starts
        // playing is kept. That track is registered with `focus`, and the method returns at once.
        LegacyAudioRouting.candidates(selection.channel, streamOverride).forEach { route ->
            var candidate: AudioTrack? = null
            try {
                candidate = LegacyAudioRouting.createTrack(
                    route,
                    rate,
                    mask,
                    plan.trackBufferBytes,
                )
                check(candidate.state == AudioTrack.STATE_INITIALIZED) {
                    "AudioTrack not initialized"
                }
                candidate.play()
                check(candidate.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    "AudioTrack did not start"
                }
                track = candidate
                volumeControlStream = LegacyAudioRouting.volumeControlStream(route)
                focus.addRouted(candidate, selection.channel, volumeControlStream)
                diagnostic(
                    "Audio ready codec=${format.codec} rate=$rate channels=$channels " +
                        "stream=${candidate.streamType}",
                )
                diagnostic(
                    "Audio route kind=${route.kind} " +
                        "stream=${candidate.streamType} usage=${route.usage ?: 0} " +
                        "volumeControlStream=$volumeControlStream",
                )
                return
            } catch (error: Exception) {
                diagnostic(
                    "Audio trackError stream=${route.legacyStreamType ?: Int.MIN_VALUE} " +
                        "exception=${error.javaClass.simpleName}",
                )
                // A failed candidate is unregistered from `focus` and released before the next
                // route is tried, so no half-built track stays playing or registered.
                failure = error
                candidate?.let(focus::remove)
                try {
                    candidate?.release()
                } catch (ignored: Exception) {
                }
                track = null
            }
        }
        throw IllegalStateException("No usable audio output", failure)
    }

    private fun handle(packet: Packet) {
        stage = "payload"
        // `submit` guarantees at least 12 bytes, so this range is always valid, and a header-only
        // packet gives an empty payload, which is skipped.
        val payload = packet.bytes.copyOfRange(RTP_HEADER, packet.bytes.size)
        if (payload.isEmpty()) return
        if (format.codec == AudioCodecKind.LPCM) {
            // RTP carries big-endian samples; AudioTrack expects little-endian.
            for (index in 0 until payload.size - 1 step 2) {
                val leftHigh = payload[index]
                payload[index] = payload[index + 1]
                payload[index + 1] = leftHigh
            }
            decodedPcm(payload)
            return
        }
        // Once the software decoder is active it handles every Opus packet synchronously, and
        // MediaCodec is never used again.
        softwareOpus?.let {
            stage = "software-decoder"
            decodedPcm(it.decode(payload))
            return
        }
        // ADTS headers describe the stream, not the decoder's output format that `drain` tracks.
        val input = if (format.codec == AudioCodecKind.AAC_LC) {
            MediaCodecSupport.adtsFrame(payload, format.sampleRate, format.channels)
        } else {
            payload
        }
        val codec = this.codec ?: return
        stage = "decoder-input"
        var inputBuffer = -1
        // Waits up to 200 ms for an input slot, in 10 ms attempts. It drains output before each
        // attempt, because a full output side can keep input slots from freeing up.
        val deadline = System.nanoTime() + 200_000_000L
        while (running && System.nanoTime() < deadline) {
            drain(codec)
            inputBuffer = codec.dequeueInputBuffer(10_000L)
            if (inputBuffer >= 0) break
        }
        // After a stall the packet is dropped and logged, instead of blocking the queue forever.
        if (inputBuffer < 0) {
            diagnostic("Audio decoder input stalled")
            return
        }
        val buffer = inputs?.get(inputBuffer)
            ?: error("Required value was null.")
        buffer.clear()
        // An access unit larger than the codec's input buffer stops the worker rather than being
        // cut short.
        check(input.size <= buffer.remaining()) {
            "Audio access unit exceeds codec buffer"
        }
        buffer.put(input)
        // Masks the counter to an unsigned 32-bit value before scaling it to microseconds. For
        // example, sample 96000 at 48000 Hz gives 2,000,000 µs.
        val presentationUs =
            (packet.sample.toLong() and 0xFFFF_FFFFL) * 1_000_000L / format.sampleRate
        codec.queueInputBuffer(inputBuffer, 0, input.size, presentationUs, 0)
    }

    /**
     * Pulls every ready output buffer without waiting and returns on the first "try again" result.
     * Format changes and buffer-array changes are handled in place, and the loop continues.
     */
    private fun drain(codec: MediaCodec) {
        while (running) {
            val index = codec.dequeueOutputBuffer(info, 0L)
            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputs = codec.outputBuffers
                continue
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val output = codec.outputFormat
                val newRate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                val newChannels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                diagnostic(
                    "Audio decoderFormat codec=${format.codec} " +
                        "rate=$newRate channels=$newChannels",
                )
                // Only 16-bit PCM is accepted, because the AudioTrack is always created with
                // ENCODING_PCM_16BIT.
                if (output.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                    check(
                        output.getInteger(MediaFormat.KEY_PCM_ENCODING) ==
                            android.media.AudioFormat.ENCODING_PCM_16BIT,
                    ) { "Unsupported decoder PCM encoding" }
                }
                // The track is rebuilt only when the rate or channel count actually changes, and
                // the new values must be stored before `createTrack` reads them.
                if (newRate != rate || newChannels != channels) {
                    releaseTrack()
                    rate = newRate
                    channels = newChannels
                    createTrack()
                }
                continue
            }
            if (index < 0) return
            val pcm = try {
                // Empty output buffers, such as the ones carrying only flags, yield no PCM but are
                // still released.
                if (info.size <= 0) {
                    null
                } else {
                    val buffer = checkNotNull(outputs)[index]
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    ByteArray(info.size).also(buffer::get)
                }
            } finally {
                // The output buffer goes back to the codec even if copying fails, so the codec
                // never runs out of output slots.
                codec.releaseOutputBuffer(index, false)
            }
            pcm?.let(::decodedPcm)
        }
    }

    private fun decodedPcm(pcm: ByteArray) {
        // Logs the first decoded chunk and whether it holds any non-zero byte, which tells silence
        // apart from a missing decode.
        if (decodedBytes == 0L) {
            diagnostic(
                "Audio decodedPCM codec=${format.codec} bytes=${pcm.size} " +
                    "nonzero=${pcm.any { it.toInt() != 0 }}",
            )
        }
        decodedBytes += pcm.size
        write(pcm)
    }

    /**
     * Loops until the whole chunk is accepted. Any result of zero or less is logged and then stops
     * the worker through `check`.
     */
    private fun write(pcm: ByteArray) {
        stage = "track-write"
        val output = track ?: return
        var offset = 0
        while (running && offset < pcm.size) {
            val written = output.write(pcm, offset, pcm.size - offset)
            if (written <= 0) {
                diagnostic(
                    "Audio trackWriteError result=$written state=${output.state} " +
                        "playState=${output.playState}",
                )
            }
            check(written > 0) { "AudioTrack write failed: $written" }
            if (writtenBytes == 0L) {
                diagnostic(
                    "Audio writtenPCM bytes=$written state=${output.state} " +
                        "playState=${output.playState}",
                )
            }
            // Navigation output only counts as active once the written chunk is not silent.
            val isAudible =
                selection.channel != AudioChannel.NAVIGATION ||
                    (offset until offset + written).any { pcm[it].toInt() != 0 }
            // Counters are advanced after the silence check, because that check reads the slice
            // starting at the old offset.
            writtenBytes += written
            offset += written
            // The active signal is sent only while this same track is still current, so a track
            // that was released or replaced does not report output.
            if (isAudible && running && track === output) {
                runCatching {
                    outputListener?.invoke(
                        selection.channel,
                        volumeControlStream,
                        true,
                    )
                }
            }
        }
    }

    /**
     * Every message is tagged with the payload type and channel. A failing `report` callback is
     * ignored so that logging never breaks playback.
     */
    private fun diagnostic(message: String) {
        val text = "$message type=${format.payloadType} channel=${selection.channel}"
        Log.i("DiPlay-Legacy", text)
        runCatching { report(text) }
    }

    /**
     * Clears `track` first so `write` and `close` stop using it. It then reports inactive output,
     * unregisters the track from `focus`, and pauses, flushes and releases it, with each step's
     * errors ignored so the later steps still run.
     */
    private fun releaseTrack() {
        track?.also {
            track = null
            runCatching {
                outputListener?.invoke(
                    selection.channel,
                    volumeControlStream,
                    false,
                )
            }
            focus.remove(it)
            try {
                it.pause()
            } catch (ignored: Exception) {
            }
            try {
                it.flush()
            } catch (ignored: Exception) {
            }
            try {
                it.release()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Can run on any thread. It stops the track, interrupts the worker and waits up to 500 ms, but
     * does not wait when called from the worker itself.
     */
    override fun close() {
        running = false
        runCatching {
            outputListener?.invoke(
                selection.channel,
                volumeControlStream,
                false,
            )
        }
        try {
            track?.stop()
        } catch (ignored: Exception) {
        }
        worker.interrupt()
        if (worker !== Thread.currentThread()) {
            try {
                worker.join(500L)
            } catch (interrupted: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // If the worker has not finished in time, its `finally` block has not released the track
        // yet, so the track is unregistered and released here.
        if (worker.isAlive) track?.let {
            focus.remove(it)
            try {
                it.release()
            } catch (ignored: Exception) {
            }
        }
    }

    private companion object {
        /**
         * Size of the fixed RTP header stripped from every packet before decoding.
         */
        const val RTP_HEADER = 12
    }
}
