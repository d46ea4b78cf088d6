package com.evvelin.xcertplay.legacy

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import com.evvelin.xcertplay.host.VendorServices
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.orchestration.CarPlayController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class LegacyVehicleServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private var service: LegacySessionService? = null

    @After
    fun tearDown() {
        val running = service ?: return
        // The stop finishes on the main looper; waiting for it keeps its callback out of the next test.
        running.stopSession()
        until("the stop") { running.canBeginWheelLearning }
        running.onDestroy()
    }

    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A wired session on the protocol stand-in whose first frame brings up the vehicle outputs. */
    private fun session(): Pair<LegacySessionService, CarPlayController> {
        val name = "c2.car.avc.decoder"
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                    .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileBaseline; level = 1 }))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                    .build()
            ).build()
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output -> output.put(input) })
        LegacyStorage(app).settings.edit().putBoolean("wired", true).commit()
        val service = Robolectric.buildService(LegacySessionService::class.java).create().get().also { this.service = it }
        service.surface = Surface(SurfaceTexture(0))
        val earlier = CarPlayController.current
        service.onStartCommand(Intent("connect"), 0, 1)
        until("an active session") { CarPlayController.current.let { it !== earlier && it?.session?.active == true } }
        val phone = CarPlayController.current!!
        // avcC with one SPS and one PPS, then an IDR slice with a 4-byte length.
        phone.phoneSendsVideoConfig(byteArrayOf(1, 0x42, 0, 0x1E, -1, -31, 0, 4, 0x67, 0x42, 0, 0x1E, 1, 0, 2, 0x68, -50))
        phone.phoneSendsVideoFrame(byteArrayOf(0, 0, 0, 3, 0x65, -120, -124))
        until("the first frame") { "videoFrameSeen=true" in service.report() }
        return service to phone
    }

    private fun param(id: Int, vararg payload: Byte): ByteArray {
        val length = payload.size + 4
        return byteArrayOf((length shr 8).toByte(), length.toByte(), (id shr 8).toByte(), id.toByte()) + payload
    }

    private fun u32(value: Long) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())

    private fun text(value: String) = value.toByteArray() + 0

    private fun frame(id: Int, vararg params: ByteArray) = Iap2Frame(id, params.fold(ByteArray(0)) { all, p -> all + p })

    @Test
    fun nowPlayingReachesTheMediaCentreAndItsRequestsReachThePhone() {
        val center = VendorServices.install(app).mediaCenter
        val (_, phone) = session()
        phone.phoneSendsIap2(
            frame(
                0x5001,
                param(0, *param(0x0001, *text("Song")), *param(0x000C, *text("Singer")), *param(0x0004, *u32(200_000))),
                param(1, *param(0x0000, 1), *param(0x0001, *u32(5_000))),
            )
        )
        until("metadata at the media centre") { center.title == "Song" && center.progress == 5_000L }
        assertEquals(listOf("Singer", 1, 200_000L), listOf(center.artist, center.playbackStatus, center.duration))
        assertTrue(center.next())
        until("next at the phone") { phone.mediaButtons == listOf(4) }
        assertTrue(center.pause())
        // ECARX's pause key toggles (LegacyWheelMappings).
        until("pause at the phone") { phone.mediaButtons == listOf(4, 3) }
    }

    @Test
    fun routeGuidanceReachesTheClusterAsATurnAndClearingSendsTheClearState() {
        val cluster = VendorServices.install(app).cluster
        val (_, phone) = session()
        phone.phoneSendsIap2(frame(0x5202, param(1, 0, 0), param(3, 1), param(4, *text("Main St"))))
        phone.phoneSendsIap2(
            frame(0x5201, param(1, 1), param(6, *u32(0), *u32(600)), param(7, *u32(3_000)), param(10, *u32(250)), param(13, 0, 0))
        )
        until("a turn at the cluster") { cluster.turns.isNotEmpty() }
        val turn = cluster.turns.single()
        assertEquals(
            listOf(1, 7, "Main St", "250", "3000", "600"),
            listOf(turn.turnState, turn.arrow, turn.streetName, turn.distanceToNextGuidance, turn.distance, turn.timeEstimated)
        )
        phone.phoneSendsIap2(frame(0x5201, param(1, 0)))
        until("the clear state at the cluster") { cluster.turns.size == 2 }
        assertEquals(3, cluster.turns.last().turnState)
    }

    @Test
    fun withoutTheVendorServicesTheSessionRunsAndTheDiagnosticsNameThem() {
        VendorServices.absent(app)
        val (service, phone) = session()
        until("both services reported") {
            service.report().let {
                "Ecarx media stage=connect exception=IOException" in it && "lynk navigation unavailable reason=sdk_error" in it
            }
        }
        assertTrue(phone.session!!.active)
        assertTrue(phone.sendMediaButton(4))
    }

    @Test
    fun theBridgeShipsAsItsOwnDexAssetOnly() {
        val dex = app.assets.open("ecarx-modern/classes.dex").use { it.readBytes() }
        assertEquals("dex\n", String(dex, 0, 4, Charsets.US_ASCII))
        assertTrue(String(dex, Charsets.ISO_8859_1).contains("Lcom/evvelin/xcertplay/legacy/ecarx/ModernEcarxObjects;"))
        // Never among the app's own classes, where it would shadow the copy loaded over the car's SDK.
        assertThrows(ClassNotFoundException::class.java) {
            Class.forName("com.evvelin.xcertplay.legacy.ecarx.ModernEcarxObjects")
        }
    }
}
