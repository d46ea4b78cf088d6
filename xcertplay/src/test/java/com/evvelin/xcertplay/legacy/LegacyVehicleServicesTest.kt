/*
 * Checks what a wired session does to the car's vendor services. It covers now-playing data and
 * media requests passing between the phone and the media centre, route guidance becoming cluster
 * turns, a session that keeps running when those services are absent, and how the bridge class is
 * packaged. session() builds the CarHost, gives the service a surface and starts it with a connect
 * intent. Tests then send frames built from param, u32 and text, and poll the vendor objects.
 */
package com.evvelin.xcertplay.legacy

import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.Surface
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.orchestration.CarPlayController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LegacyVehicleServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the host a test created so tearDown can close it; it stays null in the test that
     * builds no session.
     */
    private var running: CarHost? = null

    @After
    fun tearDown() {
        running?.close()
    }

    /** A wired session on the protocol stand-in, started without the form, whose first frame brings up the vehicle outputs. */
    private fun session(vendorServices: Boolean = true): Pair<CarHost, CarPlayController> {
        val host = CarHost(vendorServices).also { running = it }
        host.settings.edit().putBoolean("wired", true).commit()
        // The surface is assigned before the connect intent is handled.
        host.service.surface = Surface(SurfaceTexture(0))
        return host to host.session { host.service.onStartCommand(Intent("connect"), 0, 1) }
    }

    private fun param(id: Int, vararg payload: Byte): ByteArray {
        val length = payload.size + 4
        return byteArrayOf((length shr 8).toByte(), length.toByte(), (id shr 8).toByte(), id.toByte()) + payload
    }

    /**
     * Takes a Long, unlike the helper in LegacySessionServiceTest; only the low 32 bits are sent.
     */
    private fun u32(value: Long) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())

    /**
     * UTF-8 text followed by one zero byte.
     */
    private fun text(value: String) = value.toByteArray() + 0

    /**
     * Concatenates the parameters in order into the frame payload.
     */
    private fun frame(id: Int, vararg params: ByteArray) = Iap2Frame(id, params.fold(ByteArray(0)) { all, p -> all + p })

    @Test
    fun nowPlayingReachesTheMediaCentreAndItsRequestsReachThePhone() {
        val (host, phone) = session()
        // vendor is read with !!, so this test depends on the default vendorServices = true.
        val center = host.vendor!!.mediaCenter
        phone.phoneSendsIap2(
            frame(
                0x5001,
                param(0, *param(0x0001, *text("Song")), *param(0x000C, *text("Singer")), *param(0x0004, *u32(200_000))),
                param(1, *param(0x0000, 1), *param(0x0001, *u32(5_000))),
            )
        )
        // Both title and progress are awaited, since they arrive in separate groups of the frame.
        host.until("metadata at the media centre") { center.title == "Song" && center.progress == 5_000L }
        assertEquals(listOf("Singer", 1, 200_000L), listOf(center.artist, center.playbackStatus, center.duration))
        assertTrue(center.next())
        host.until("next at the phone") { phone.mediaButtons == listOf(4) }
        assertTrue(center.pause())
        // ECARX's pause key toggles (LegacyWheelMappings).
        host.until("pause at the phone") { phone.mediaButtons == listOf(4, 3) }
    }

    @Test
    fun routeGuidanceReachesTheClusterAsATurnAndClearingSendsTheClearState() {
        val (host, phone) = session()
        val cluster = host.vendor!!.cluster
        phone.phoneSendsIap2(frame(0x5202, param(1, 0, 0), param(3, 1), param(4, *text("Main St"))))
        phone.phoneSendsIap2(
            frame(0x5201, param(1, 1), param(6, *u32(0), *u32(600)), param(7, *u32(3_000)), param(10, *u32(250)), param(13, 0, 0))
        )
        host.until("a turn at the cluster") { cluster.turns.isNotEmpty() }
        val turn = cluster.turns.single()
        // Each number sent appears once, which shows where it lands: 250 from parameter 10, 3000
        // from parameter 7, and 600 from the second value of parameter 6. Arrow 7 is worked out by
        // the code under test.
        assertEquals(
            listOf(1, 7, "Main St", "250", "3000", "600"),
            listOf(turn.turnState, turn.arrow, turn.streetName, turn.distanceToNextGuidance, turn.distance, turn.timeEstimated)
        )
        // A guidance frame whose parameter 1 is 0 adds a second turn in state 3 rather than
        // changing the first.
        phone.phoneSendsIap2(frame(0x5201, param(1, 0)))
        host.until("the clear state at the cluster") { cluster.turns.size == 2 }
        assertEquals(3, cluster.turns.last().turnState)
    }

    @Test
    fun withoutTheVendorServicesTheSessionRunsAndTheDiagnosticsNameThem() {
        val (host, phone) = session(vendorServices = false)
        host.until("both services reported") {
            // Each missing service is named together with the stage or reason of its failure.
            host.service.report().let {
                "Ecarx media stage=connect exception=IOException" in it && "lynk navigation unavailable reason=sdk_error" in it
            }
        }
        assertTrue(phone.session!!.active)
        // The session stays active and can still send media buttons.
        assertTrue(phone.sendMediaButton(4))
    }

    @Test
    fun theBridgeShipsAsItsOwnDexAssetOnly() {
        val dex = app.assets.open("ecarx-modern/classes.dex").use { it.readBytes() }
        assertEquals("dex\n", String(dex, 0, 4, Charsets.US_ASCII))
        // ISO-8859-1 maps each byte to one char, so the class descriptor can be searched for in
        // the raw dex bytes.
        assertTrue(String(dex, Charsets.ISO_8859_1).contains("Lcom/evvelin/xcertplay/legacy/ecarx/ModernEcarxObjects;"))
        // Never among the app's own classes, where it would shadow the copy loaded over the car's SDK.
        assertThrows(ClassNotFoundException::class.java) {
            Class.forName("com.evvelin.xcertplay.legacy.ecarx.ModernEcarxObjects")
        }
    }
}
