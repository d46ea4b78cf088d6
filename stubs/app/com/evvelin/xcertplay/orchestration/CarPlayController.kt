// Stand-in for the CarPlay protocol core and the iPhone at its far end: the real core needs an iPhone and Apple's authentication material, which cannot be had here, and no served package does its work.
package com.evvelin.xcertplay.orchestration

import android.content.Context
import android.os.Handler
import com.evvelin.xcertplay.airplay.AirPlayConfig
import com.evvelin.xcertplay.airplay.AirPlayContact
import com.evvelin.xcertplay.airplay.AirPlayMediaHandler
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.AudioFormat
import com.evvelin.xcertplay.airplay.CarPlayMediaEngine
import com.evvelin.xcertplay.airplay.MicrophoneConfig
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.legacy.LegacyStorage
import com.evvelin.xcertplay.media.CarPlayMetadataSnapshot
import com.evvelin.xcertplay.media.CarPlayMetadataState
import com.evvelin.xcertplay.network.SessionNetwork
import com.evvelin.xcertplay.network.WiredSessionNetwork
import com.evvelin.xcertplay.network.WirelessHotspotInfo
import com.evvelin.xcertplay.transport.NcmUsbBridge
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Plays a phone that connects over the configured transport and opens one AirPlay session. A run
 * acts as the phone through the phone* methods and reads what the car sent from the records.
 */
class CarPlayController(
    private val context: Context,
    private val config: CarPlayRuntimeConfig,
    airPlayConfig: AirPlayConfig,
    identity: LegacyStorage.Identity,
    trustedPairings: Map<String, ByteArray>,
    private val listener: AirPlaySessionListener,
    private val mediaHandler: AirPlayMediaHandler,
    private val statusListener: (CarPlayStatus) -> Unit,
    storedPairRecords: (String) -> ByteArray?,
    savePairRecord: (String, ByteArray) -> Unit,
    clearPairRecords: () -> Unit,
    wiredNetworkFactory: (NcmUsbBridge, (String) -> Unit, (Throwable) -> Unit) -> WiredSessionNetwork,
    nativeDiscoveryRecovery: () -> Boolean,
    private val nativeDiscoveryReady: () -> Unit,
) {
    private val metadata = CarPlayMetadataState()
    private val main = Handler(context.mainLooper)
    private var worker: Thread? = null
    private var microphoneSocket: DatagramSocket? = null
    private var microphoneReader: Thread? = null
    private var closed = false

    @Volatile
    var session: AirPlaySession? = null
        private set

    private val touchLog = CopyOnWriteArrayList<List<AirPlayContact>>()
    private val mediaButtonLog = CopyOnWriteArrayList<Int>()
    private val telephonyButtonLog = CopyOnWriteArrayList<Int>()
    private val siriCount = AtomicInteger()
    private val microphoneCount = AtomicInteger()

    /** Touch reports the car sent, in order. */
    val touches: List<List<AirPlayContact>> get() = touchLog
    /** Media button codes the car sent, in order. */
    val mediaButtons: List<Int> get() = mediaButtonLog
    /** Telephony button codes the car sent, in order. */
    val telephonyButtons: List<Int> get() = telephonyButtonLog
    /** Siri requests the car sent. */
    val siriRequests: Int get() = siriCount.get()
    /** Microphone datagrams that reached the phone's loopback socket. */
    val microphonePackets: Int get() = microphoneCount.get()
    /** Keyframe requests the car sent; the phone answers one with phoneSendsVideoFrame. */
    val keyframeRequests: Int get() = session?.keyframeRequests ?: 0

    fun start() {
        current = this
        worker = thread(name = "CarPlayController", isDaemon = true) { bringUp() }
    }

    private fun bringUp() {
        val wireless = config.transport == CarPlayTransport.WIRELESS
        val steps = if (wireless) {
            listOf(
                CarPlayStatus.DiscoveringMfi, CarPlayStatus.MfiReady, CarPlayStatus.StartingHotspot,
                CarPlayStatus.HotspotReady(hotspot()), CarPlayStatus.WaitingForPairedIphone,
                CarPlayStatus.ConnectingBluetooth, CarPlayStatus.RunningWireless,
            )
        } else {
            listOf(
                CarPlayStatus.DiscoveringMfi, CarPlayStatus.MfiReady, CarPlayStatus.DiscoveringIphone,
                CarPlayStatus.WaitingForIphone, CarPlayStatus.SelectingConfiguration,
                CarPlayStatus.OpeningDataPaths, CarPlayStatus.Pairing, CarPlayStatus.ConnectingControl,
                CarPlayStatus.AttachingNetwork, CarPlayStatus.RunningControl,
            )
        }
        for (step in steps) {
            if (synchronized(this) { closed }) return
            report(step)
        }
        if (wireless) nativeDiscoveryReady()
        val opened = synchronized(this) {
            if (closed) return
            AirPlaySession(listener, mediaHandler).also { session = it }
        }
        opened.open()
        // The handoff completes once the service has taken the session on its main thread.
        if (wireless) main.post { if (opened.active) statusListener(CarPlayStatus.WirelessActive) }
    }

    // Every status reaches the service on the main thread, as it expects.
    private fun report(status: CarPlayStatus) {
        main.post { statusListener(status) }
    }

    // The car's manual hotspot as the service configured it; the stand-in phone joins it on loopback.
    private fun hotspot() = WirelessHotspotInfo(
        backend = "Manual hotspot",
        ssid = config.manualHotspotSsid,
        passphrase = config.manualHotspotPassword,
        interfaceName = "wlan0",
        host = InetAddress.getLoopbackAddress(),
        channel = 0,
    )

    fun setMetadataListener(listener: ((CarPlayMetadataSnapshot) -> Unit)?) {
        metadata.listener = listener
    }

    fun pollMetadataExpiry() = metadata.pollExpiry()

    fun metadataSnapshot(): CarPlayMetadataSnapshot? = metadata.current()

    fun clearMetadata() = metadata.clear()

    fun sendTouch(contacts: List<AirPlayContact>): Boolean = delivered { touchLog.add(contacts.toList()) }

    fun sendMediaButton(code: Int): Boolean = delivered { mediaButtonLog.add(code) }

    fun sendTelephonyButton(code: Int): Boolean = delivered { telephonyButtonLog.add(code) }

    // The phone answers a Siri request by opening the microphone on its main audio stream.
    fun requestSiri(): Boolean {
        val active = session?.takeIf { it.active } ?: return false
        siriCount.incrementAndGet()
        if ((mediaHandler as? CarPlayMediaEngine)?.isMicrophoneOpen(MAIN_AUDIO) != true) {
            mediaHandler.onAudio(active, MAIN_AUDIO, mapOf("microphone" to microphoneConfig()))
        }
        return true
    }

    private inline fun delivered(record: () -> Unit): Boolean {
        if (session?.active != true) return false
        record()
        return true
    }

    private fun microphoneConfig(): MicrophoneConfig {
        val socket = synchronized(this) {
            microphoneSocket ?: DatagramSocket(0, InetAddress.getLoopbackAddress()).also { socket ->
                microphoneSocket = socket
                microphoneReader = thread(name = "CarPlayController-microphone", isDaemon = true) {
                    val packet = DatagramPacket(ByteArray(2048), 2048)
                    runCatching {
                        while (true) {
                            socket.receive(packet)
                            microphoneCount.incrementAndGet()
                        }
                    }
                }
            }
        }
        // The phone opens Opus when the engine was built with official Opus audio, LPCM otherwise.
        val opus = (mediaHandler as? CarPlayMediaEngine)?.enableOfficialOpusAudio == true
        return MicrophoneConfig(
            codec = if (opus) AudioCodecKind.OPUS else AudioCodecKind.LPCM,
            sampleRate = 16_000,
            channels = 1,
            frameBytes = 640,
            bitrate = null,
            network = LoopbackNetwork,
            audioType = "speechrecognition",
            frameDurationNanos = 20_000_000L,
            key = ByteArray(32),
            payloadType = 96,
            samplesPerPacket = 320,
            host = socket.localAddress,
            port = socket.localPort,
        )
    }

    /** The phone sends an iAP2 frame; NowPlaying and RouteGuidance frames update the metadata. */
    fun phoneSendsIap2(frame: Iap2Frame): Boolean = metadata.accept(frame)

    /** The phone sends the H.264 codec configuration of the main screen. */
    fun phoneSendsVideoConfig(codecData: ByteArray) {
        if (session?.active == true) (mediaHandler as? CarPlayMediaEngine)?.sink?.onVideoConfig(MAIN_SCREEN, codecData)
    }

    /** The phone sends one H.264 access unit of the main screen. */
    fun phoneSendsVideoFrame(naluBytes: ByteArray) {
        if (session?.active == true) (mediaHandler as? CarPlayMediaEngine)?.sink?.onVideoFrame(MAIN_SCREEN, naluBytes)
    }

    /** The phone sets up audio output of a stream type (100, 101 or 102). */
    fun phoneStartsAudio(type: Int, format: AudioFormat) {
        session?.takeIf { it.active }?.let { mediaHandler.onAudio(it, type, mapOf("format" to format)) }
    }

    /** The phone sends one RTP packet (12-byte header included) on an audio stream type. */
    fun phoneSendsAudioRtp(type: Int, rtp: ByteArray, sample: Int) {
        if (session?.active == true) (mediaHandler as? CarPlayMediaEngine)?.onAudioRtp(type, rtp, sample)
    }

    /** The phone tears down a stream type: its audio output and microphone, or its screen. */
    fun phoneStopsAudio(type: Int) {
        session?.takeIf { it.active }?.let { mediaHandler.onTeardown(it, type) }
    }

    /** The phone asks the car to show its own UI. */
    fun phoneRequestsHostUi() {
        session?.takeIf { it.active }?.requestHostUi()
    }

    /** The phone ends the session: its streams stop, the session ends and control ends. */
    fun phoneEndsSession() {
        if (session?.end() == true) report(CarPlayStatus.ControlEnded)
    }

    fun close() {
        val ending = synchronized(this) {
            if (closed) return
            closed = true
            microphoneSocket?.close()
            session
        }
        ending?.end()
    }

    fun awaitClosed(timeoutMillis: Long): Boolean {
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
        val threads = synchronized(this) { listOfNotNull(worker, microphoneReader) }
        threads.forEach { it.join(((deadline - System.nanoTime()) / 1_000_000L).coerceAtLeast(1L)) }
        return threads.none { it.isAlive }
    }

    // Plain kernel sockets, unbound, as the session's callers bind them themselves.
    private object LoopbackNetwork : SessionNetwork {
        override fun serverSocket(): ServerSocket = ServerSocket()
        override fun datagramSocket(): DatagramSocket = DatagramSocket(null as SocketAddress?)
        override val usesKernelSockets: Boolean get() = true
    }

    companion object {
        private const val MAIN_SCREEN = 110
        private const val MAIN_AUDIO = 100

        /** The last started controller, for a run acting as the phone. */
        @Volatile
        var current: CarPlayController? = null
    }
}
