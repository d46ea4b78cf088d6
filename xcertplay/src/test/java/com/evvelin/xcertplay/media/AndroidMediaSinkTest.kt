/*
 * Runs AndroidMediaSink against Robolectric's codec list, AudioTrack and AudioRecord, with fakes
 * registered per test. Audio streams pass through LPCM, a fake AAC decoder and Concentus Opus; the
 * screen stream passes through a passthrough H.264 decoder; the microphone path sends encrypted
 * packets to a loopback socket. PCM written to tracks collects in RecordingAudioTrack.written,
 * which setUp empties. Diagnostics go into a shared list that failure messages print. Each test
 * assigns sink, and tearDown closes it before clearing the AudioRecord source.
 */
package com.evvelin.xcertplay.media

import android.graphics.SurfaceTexture
import android.media.AudioTrack
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import com.evvelin.xcertplay.airplay.AirPlayCrypto
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.AudioFormat
import com.evvelin.xcertplay.airplay.AudioStreamId
import com.evvelin.xcertplay.airplay.MicrophoneConfig
import com.evvelin.xcertplay.network.SessionNetwork
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder as ConcentusEncoder
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AndroidMediaSinkTest.RecordingAudioTrack::class])
class AndroidMediaSinkTest {
    /** Keeps what the renderers write to their AudioTracks. */
    @Implements(AudioTrack::class)
    class RecordingAudioTrack : ShadowAudioTrack() {
        @Implementation
        public override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            written.add(data.copyOfRange(offset, offset + size))
            return size
        }

        companion object {
            /**
             * Static, so it outlives one test; setUp clears it.
             */
            val written = LinkedBlockingQueue<ByteArray>()
        }
    }

    /** The session network of a test: plain kernel sockets. */
    private class LoopbackNetwork : SessionNetwork {
        override val usesKernelSockets = true
        override fun serverSocket() = ServerSocket()
        /**
         * An unbound datagram socket, left for the sink to bind.
         */
        override fun datagramSocket() = DatagramSocket(null as SocketAddress?)
    }

    /**
     * Synchronized because the sink's callbacks may add to it from other threads while the test
     * reads it.
     */
    private val diagnostics: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private lateinit var sink: AndroidMediaSink

    @Before
    fun setUp() {
        RecordingAudioTrack.written.clear()
    }

    @After
    fun tearDown() {
        sink.close()
        ShadowAudioRecord.clearSource()
    }

    /**
     * Polls every 10 ms for up to 20 s; the timeout message lists the diagnostics seen so far.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; saw $diagnostics" }
            Thread.sleep(10)
        }
    }

    /**
     * Lists the codec with one profile at level 1 and adds a flexible YUV colour format for video.
     * It backs the codec with 64 KiB buffers whose data the given codec turns into output.
     */
    private fun addCodec(name: String, mime: String, encoder: Boolean, profile: Int, codec: ShadowMediaCodec.CodecConfig.Codec) {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            .setIsEncoder(encoder)
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { this.profile = profile; level = 1 }))
            .apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) }
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(capabilities).build(),
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(65_536, 65_536, codec))
    }

    /**
     * A zeroed 12-byte header in front of the payload.
     */
    private fun rtp(payload: ByteArray) = ByteArray(12) + payload

    private fun playedAfter(id: AudioStreamId, format: AudioFormat, payload: ByteArray): ByteArray {
        sink.onAudioStarted(id, format, 0)
        sink.onAudioRtp(id, format, rtp(payload), 0)
        // Only the first write is returned; if none arrives within 5 s, the test fails with the
        // diagnostics.
        val played = checkNotNull(RecordingAudioTrack.written.poll(5, TimeUnit.SECONDS)) { "No PCM reached the track: $diagnostics" }
        sink.onAudioStopped(id)
        return played
    }

    @Test
    fun audioStreamsReachTheAudioTrackThroughTheirDecoders() {
        // A fake AAC decoder: it always puts out stereo, and passes on the payload of a well-formed
        // ADTS frame that carries the stream's own channel count.
        var streamChannels = 0
        addCodec("c2.test.aac.decoder", "audio/mp4a-latm", false, CodecProfileLevel.AACObjectLC, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                // Set on each configure, so the channel count checked in process is that of the
                // latest stream.
                streamChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
            }

            override fun process(input: ByteBuffer, output: ByteBuffer) {
                val at = input.position()
                // The 13-bit frame length spans header bytes 3 to 5. For 300 payload bytes the
                // frame is 307 = 0x133, so byte 4 holds 0x26 and the top three bits of byte 5 hold
                // 3.
                val length = ((input.get(at + 3).toInt() and 3) shl 11) or
                    ((input.get(at + 4).toInt() and 0xFF) shl 3) or ((input.get(at + 5).toInt() and 0xFF) ushr 5)
                // The 3-bit channel count is made of the low bit of byte 2 and the top two bits of
                // byte 3.
                val channels = ((input.get(at + 2).toInt() and 1) shl 2) or ((input.get(at + 3).toInt() and 0xFF) ushr 6)
                // A frame that fails any check yields no output, so nothing reaches the track and
                // the poll times out.
                if (input.get(at).toInt() and 0xFF == 0xFF && length == input.remaining() && channels == streamChannels) {
                    // Copies what follows the 7-byte header.
                    output.put(input.position(at + 7))
                }
            }
        })
        // Records each change of the media-audio flag reported by the sink.
        val media = mutableListOf<Boolean>()
        sink = AndroidMediaSink(
            context = RuntimeEnvironment.getApplication(),
            onAudioDiagnostic = { diagnostics += it },
            onMediaAudioChanged = { media += it },
        )

        // LPCM arrives big-endian and is played little-endian.
        val lpcm = AudioFormat(AudioCodecKind.LPCM, 48_000, 2, "media", 102)
        assertArrayEquals(
            byteArrayOf(2, 1, 4, 3),
            playedAfter(AudioStreamId(102, 1), lpcm, byteArrayOf(1, 2, 3, 4)),
        )
        // One start and one stop of the media stream.
        assertEquals(listOf(true, false), media)

        val aac = AudioFormat(AudioCodecKind.AAC_LC, 44_100, 2, "media", 102)
        val accessUnit = ByteArray(300) { it.toByte() }
        // The payload comes back unchanged only if the sink wrapped it in a header with the right
        // length and channel count.
        assertArrayEquals(accessUnit, playedAfter(AudioStreamId(102, 2), aac, accessUnit))
        // A mono stream decoded to stereo: the next frames still carry the stream's mono header.
        val mono = AudioFormat(AudioCodecKind.AAC_LC, 44_100, 1, "media", 102)
        sink.onAudioStarted(AudioStreamId(102, 4), mono, 0)
        // Two packets are sent, so the second is framed after the decoder has already reported
        // stereo.
        repeat(2) { sink.onAudioRtp(AudioStreamId(102, 4), mono, rtp(accessUnit), 0) }
        repeat(2) { assertArrayEquals(accessUnit, RecordingAudioTrack.written.poll(5, TimeUnit.SECONDS)) }
        sink.onAudioStopped(AudioStreamId(102, 4))

        // No Opus codec is listed, so the stream falls back to Concentus: one 20 ms frame.
        val tone = ShortArray(960) { (8_000 * sin(it * Math.PI / 24)).toInt().toShort() }
        val packet = ByteArray(4_000)
        // encode returns the packet's length, which is used to trim the buffer.
        val size = ConcentusEncoder(48_000, 1, OpusApplication.OPUS_APPLICATION_AUDIO).encode(tone, 0, 960, packet, 0, packet.size)
        val opus = AudioFormat(AudioCodecKind.OPUS, 48_000, 1, "default", 100)
        // 960 mono 16-bit samples make 1920 bytes.
        assertEquals(960 * 2, playedAfter(AudioStreamId(100, 3), opus, packet.copyOf(size)).size)
        assertTrue(diagnostics.any { "softwareDecoder codec=OPUS" in it && "backend=CONCENTUS" in it })
    }

    @Test
    fun screenStreamRendersToTheSurfaceAndAsksForAKeyframeWhenBroken() {
        // A passthrough decoder: each input buffer is copied to the output unchanged.
        addCodec("c2.test.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, false, CodecProfileLevel.AVCProfileBaseline) { input, output ->
            output.put(input)
        }
        val surface = Surface(SurfaceTexture(0))
        val video: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val recoveries = AtomicInteger()
        sink = AndroidMediaSink(surface)
        // Both handlers are keyed by stream id 110, which every call below uses.
        sink.setVideoDiagnosticHandler(110) { video += it }
        sink.setVideoRecoveryHandler(110) { recoveries.incrementAndGet() }
        sink.onScreenStreamActive(110, true)
        // avcC with one SPS and one PPS, then an IDR slice with a 4-byte length.
        sink.onVideoConfig(110, byteArrayOf(1, 0x42, 0, 0x1E, -1, -31, 0, 4, 0x67, 0x42, 0, 0x1E, 1, 0, 2, 0x68, -50))
        sink.onVideoFrame(110, byteArrayOf(0, 0, 0, 3, 0x65, -120, -124))
        await("first frame") { "first frame rendered" in video }
        assertTrue(video.any { it.startsWith("legacy decoder=c2.test.avc.decoder") })
        // While active, the sink reports rendering to the very surface it was given.
        assertSame(surface, sink.renderedSurface(110))

        // A length running past the frame breaks the stream: the phone is asked for a keyframe.
        sink.onVideoFrame(110, byteArrayOf(0, 0, 0, 9, 0x41))
        await("recovery") { recoveries.get() == 1 }
        assertTrue("Malformed video frame" in video)

        sink.onScreenStreamActive(110, false)
        // Once inactive, no surface is reported for the stream.
        assertEquals(null, sink.renderedSurface(110))
    }

    /**
     * Shared with the microphone configs so payloadOf can open their packets.
     */
    private val key = ByteArray(32) { it.toByte() }

    /**
     * Splits a received packet into 12 header bytes, the sealed data and an 8-byte tail. The tail
     * becomes the nonce after padding with 4 leading zeros to 12 bytes, and header bytes 4 to 12
     * go in as the associated data.
     */
    private fun payloadOf(packet: DatagramPacket): ByteArray {
        val bytes = packet.data.copyOf(packet.length)
        val sealed = bytes.copyOfRange(12, bytes.size - 8)
        val nonce = ByteArray(4) + bytes.copyOfRange(bytes.size - 8, bytes.size)
        return AirPlayCrypto.frameOpener(key).open(sealed, sealed.size, nonce, bytes.copyOfRange(4, 12))
    }

    @Test
    fun microphoneSendsLpcmAndOpusAndFollowsTheCaptureSwitch() {
        val reads = AtomicInteger()
        var phase = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                reads.incrementAndGet()
                // Each read takes 10 ms and continues the 1 kHz tone from where the last read
                // ended, as little-endian 16-bit samples.
                Thread.sleep(10)
                for (i in 0 until sizeInBytes / 2) {
                    val value = (8_000 * sin(phase++ * Math.PI / 24)).toInt()
                    audioData[offsetInBytes + 2 * i] = value.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
                }
                return sizeInBytes
            }
        })
        // Loopback, on a free port, with a 5 s receive timeout.
        val receiver = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 5_000 }
        // Only the codec and frame size vary; the key and the receiver port are shared by every
        // stream.
        fun config(codec: AudioCodecKind, frameBytes: Int) = MicrophoneConfig(
            codec, 48_000, 1, frameBytes, 32_000, LoopbackNetwork(), "speechrecognition", 20_000_000L,
            key, 100, 960, InetAddress.getLoopbackAddress(), receiver.localPort,
        )
        // Waits for a packet sent after the switch, and tells whether it carries the tone.
        fun nextCarriesSound(decode: (ByteArray) -> ShortArray): Boolean {
            val buffer = DatagramPacket(ByteArray(4_096), 4_096)
            // Gives the switch time to take effect, then drains queued packets with a 1 ms
            // timeout, so the next packet received was sent afterwards.
            Thread.sleep(100)
            receiver.soTimeout = 1
            try {
                while (true) receiver.receive(buffer)
            } catch (_: SocketTimeoutException) {
            }
            receiver.soTimeout = 5_000
            receiver.receive(buffer)
            // Sound means some sample above 1000 in magnitude; the tone peaks near 8000, so
            // silence fails.
            return decode(payloadOf(buffer)).any { abs(it.toInt()) > 1_000 }
        }
        sink = AndroidMediaSink(microphoneCaptureEnabled = true, onAudioDiagnostic = { diagnostics += it })

        val lpcm = AudioStreamId(120, 1)
        sink.onMicrophoneStarted(lpcm, config(AudioCodecKind.LPCM, 1_920))
        assertTrue(diagnostics.any { it.startsWith("Microphone started mode=capture codec=LPCM") })
        val wirePcm = { payload: ByteArray -> ShortArray(payload.size / 2).also { ByteBuffer.wrap(payload).asShortBuffer().get(it) } }
        assertTrue(nextCarriesSound(wirePcm))
        assertTrue(sink.setMicrophoneCaptureEnabled(false, 1))
        assertEquals(false, nextCarriesSound(wirePcm))
        // No reads happen while muted, so the switch stops the recording itself, not just its
        // samples.
        val readsWhileMuted = reads.get()
        Thread.sleep(100)
        assertEquals(readsWhileMuted, reads.get())
        assertTrue(sink.setMicrophoneCaptureEnabled(true, 2))
        assertTrue(nextCarriesSound(wirePcm))
        sink.onMicrophoneStopped(lpcm)

        // Opus starts muted, with the silence-only encoder, and switches to the microphone.
        assertTrue(sink.setMicrophoneCaptureEnabled(false, 3))
        sink.onMicrophoneStarted(AudioStreamId(120, 2), config(AudioCodecKind.OPUS, 0))
        assertTrue(diagnostics.any { it.startsWith("Microphone started mode=muted codec=OPUS") && it.endsWith("backend=CONCENTUS") })
        val decoder = OpusDecoder(48_000, 1)
        val pcm = ShortArray(960)
        // The decoder keeps its state across packets, and each result is trimmed to the number of
        // samples decode returns.
        val opus = { packet: ByteArray ->
            pcm.copyOf(decoder.decode(packet, 0, packet.size, pcm, 0, 960, false))
        }
        assertEquals(false, nextCarriesSound(opus))
        assertTrue(sink.setMicrophoneCaptureEnabled(true, 4))
        assertTrue(nextCarriesSound(opus))
        receiver.close()
    }
}
