/*
 * Drives the legacy car UI end to end under Robolectric. CarHost plays the car's Android side: it
 * launches LegacyActivity, binds LegacySessionService and passes it every start intent.
 * CarPlayController.current plays the phone's side. Each test stores settings, launches, clicks
 * views or sends phone events, then polls with until() for the service report, the screen text or
 * the stored settings. tearDown runs close() so that any stop in flight ends within its own test.
 */
package com.evvelin.xcertplay.legacy

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.AudioTrack
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Build
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import com.evvelin.xcertplay.airplay.AirPlayContact
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.AudioFormat
import com.evvelin.xcertplay.host.VendorServices
import com.evvelin.xcertplay.orchestration.CarPlayController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/**
 * The car as Android runs the app here: LegacyActivity opened from the launcher with the user's
 * grants, LegacySessionService bound and handed every start, and the stand-in phone at the far end.
 * Without [vendorServices] the car lacks its vendor services.
 */
internal class CarHost(vendorServices: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()
    val settings = LegacyStorage(app).settings
    /**
     * Every start intent with an action that idle() took from the application, in order. Its size
     * is also the startId handed to the service.
     */
    val started = mutableListOf<Intent>()
    /**
     * Created on first use. Registering its binder makes a bindService call from the activity
     * reach this instance.
     */
    val service: LegacySessionService by lazy {
        Robolectric.buildService(LegacySessionService::class.java).create().get().also { service ->
            val intent = Intent(app, LegacySessionService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
        }
    }
    /**
     * Installs the car's vendor services, or marks them absent and leaves vendor null.
     */
    val vendor: VendorServices.Installed? = if (vendorServices) VendorServices.install(app) else { VendorServices.absent(app); null }
    lateinit var activity: LegacyActivity
    lateinit var screen: LegacyConnectionScreen
    lateinit var texture: TextureView
    private val surface = SurfaceTexture(false)
    private var controller: ActivityController<LegacyActivity>? = null

    init {
        // What the user granted: the runtime permissions and the VPN consent.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        // A null prepare result means VpnService.prepare reports the consent as already given, so
        // no consent screen is needed.
        ShadowVpnService.setPrepareResult(null)
        // Advertises one AVC decoder with 1920x1080, baseline profile and flexible YUV output, for
        // the app's codec lookup.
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
        // The decoder copies each input buffer to its output, with 65536-byte buffers on both
        // sides.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output -> output.put(input) })
    }

    fun launch(): CarHost {
        // Touches the lazy service first, so its binder is registered before the activity binds.
        service
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LegacyActivity::class.java)
        // setup() drives the activity through create, start and resume and lays out its views. The
        // controller is kept for finish().
        val opened = Robolectric.buildActivity(LegacyActivity::class.java, launcher).setup().also { controller = it }
        activity = opened.get()
        // single() fails the launch if the layout has no TextureView or more than one.
        texture = views(activity.window.decorView).filterIsInstance<TextureView>().single()
        screen = views(activity.window.decorView).filterIsInstance<LegacyConnectionScreen>().single()
        // The compositor hands the laid-out TextureView its surface, and takes it back in finish().
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
        idle()
        return this
    }

    /** Runs the main looper and hands the service every start Android was asked for. */
    fun idle() {
        // Repeats until no intent is left, because a round of looper work or a delivered start can
        // queue more.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // Robolectric lists binds with the starts; only a start (always with an action here) is one.
            val next = shadowOf(app).nextStartedService
            if (next?.action != null) {
                started += next
                // Only starts aimed at LegacySessionService are delivered. Others are recorded in
                // started but not run.
                if (next.component?.className == LegacySessionService::class.java.name) service.onStartCommand(next, 0, started.size)
            }
        } while (next != null)
    }

    fun until(what: String, check: () -> Boolean) {
        // Polls for up to 20 seconds with 20 ms pauses, pumping the looper each round. The service
        // status goes into the timeout message.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (check()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what; status: ${service.status}")
            Thread.sleep(20)
        }
    }

    /** Connect pressed with USB stored: the stand-in phone's wired session is active. */
    fun connectWired(): CarPlayController {
        // With autoConnect off, launching starts nothing, so only the Connect click starts the
        // session.
        settings.edit().putBoolean("wired", true).putBoolean("autoConnect", false).commit()
        // Remembers the previous phone, so the wait ends only on a new CarPlayController.
        val earlier = CarPlayController.current
        launch()
        screen.connect.performClick()
        until("an active session") { service.active && CarPlayController.current !== earlier }
        return CarPlayController.current!!
    }

    /** The session [start] asks for, active at a new stand-in phone, with its first frame seen by the service. */
    fun session(start: () -> Unit): CarPlayController {
        val earlier = CarPlayController.current
        start()
        // Waits for a controller other than the previous one whose session is active.
        until("an active session") { CarPlayController.current.let { it !== earlier && it?.session?.active == true } }
        val phone = CarPlayController.current!!
        sendFirstFrame(phone)
        until("the first frame") { service.hasVideoFrame }
        return phone
    }

    fun firstFrame(phone: CarPlayController) {
        sendFirstFrame(phone)
        until("the form to hide behind the video") { screen.visibility == View.GONE }
    }

    /** The phone's first H.264 frame: avcC with one SPS and one PPS, then an IDR slice. */
    private fun sendFirstFrame(phone: CarPlayController) {
        // The avcC record: version 1, profile 0x42, level 0x1E, 4-byte NAL lengths (0xFF), one SPS
        // of 4 bytes, then one PPS of 2 bytes.
        phone.phoneSendsVideoConfig(byteArrayOf(1, 0x42, 0, 0x1E, -1, -31, 0, 4, 0x67, 0x42, 0, 0x1E, 1, 0, 2, 0x68, -50))
        // A 4-byte length prefix of 3, then a 3-byte NAL whose first byte 0x65 marks an IDR slice.
        phone.phoneSendsVideoFrame(byteArrayOf(0, 0, 0, 3, 0x65, -120, -124))
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun finish() {
        // Pauses and stops the activity, takes its surface back, then destroys it. It does nothing
        // if the activity is not open.
        controller?.pause()?.stop()?.also { texture.surfaceTextureListener!!.onSurfaceTextureDestroyed(surface) }?.destroy()
        // Cleared so that a later finish(), including the one in close(), does nothing.
        controller = null
    }

    fun close() {
        finish()
        // A stop ends on the main looper, within this test rather than the next; onDestroy would
        // drop the end of one already in flight.
        until("no stop in flight") { !service.closing }
        service.onDestroy()
        // Waits a second time, in case onDestroy itself began a stop.
        until("the service closed") { !service.closing }
    }

    companion object {
        /**
         * Lists the view and all its descendants depth-first, parents before children.
         */
        fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: listOf())
    }
}

/**
 * Landscape 1024x600 dp at mdpi, with AudioTrack volume calls recorded by VolumeTrack.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", shadows = [LegacyActivityTest.VolumeTrack::class])
class LegacyActivityTest {
    /** Keeps the gain the sink last set on each AudioTrack. */
    @Implements(AudioTrack::class)
    class VolumeTrack : ShadowAudioTrack() {
        @Implementation
        protected fun native_setVolume(left: Float, right: Float) {
            // Records only the left gain, which the tests compare with the stored media and
            // navigation gains.
            gains.add(left)
        }

        companion object {
            /**
             * Shared by every shadowed track and never cleared here, so the tests read only its
             * last entry.
             */
            val gains: MutableList<Float> = java.util.Collections.synchronizedList(mutableListOf())
        }
    }

    /**
     * A fresh car for each test, with vendor services installed.
     */
    private val host = CarHost()

    @After
    fun tearDown() {
        // close() waits for any stop in flight, so it cannot spill into the next test.
        host.close()
    }

    @Test
    fun launchingShowsTheFormAndStartsTheServiceOnlyWithAutomaticConnectionOn() {
        host.settings.edit().putBoolean("wired", true).putBoolean("autoConnect", false).commit()
        host.launch()
        assertEquals(View.VISIBLE, host.screen.visibility)
        // With automatic connection off, launching starts nothing.
        assertEquals(listOf<Intent>(), host.started)
        host.finish()
        // Wireless from the launcher turns automatic connection on, and the start prepares it.
        host.settings.edit().putBoolean("wired", false).commit()
        host.launch()
        assertEquals(View.VISIBLE, host.screen.visibility)
        assertTrue(host.screen.automatic.isChecked)
        assertEquals(LegacySessionService.ACTION_PREPARE, host.started.single().action)
    }

    @Test
    fun aWiredConnectionReachesAnActiveSessionTheFirstFrameBringsUpTheOutputsAndStopEndsIt() {
        val phone = host.connectWired()
        assertTrue(phone.session!!.active)
        assertEquals(View.VISIBLE, host.screen.visibility)
        host.firstFrame(phone)
        // The vendor outputs come up only after the first frame, so the report is polled for the
        // media-key registration line.
        host.until("the vehicle outputs") { "方向盘媒体按键接收已注册" in host.service.report() }
        assertTrue("车机输出 #1（运行中）" in host.service.report())
        // The picture ends: the form returns, offering to stop.
        phone.phoneStopsAudio(110)
        host.until("the form back") { host.screen.visibility == View.VISIBLE }
        // The button now offers to pause automatic connection.
        assertEquals("暂停自动连接", host.screen.connect.text)
        host.screen.connect.performClick()
        // Clicking it ends the session, shows that automatic connection is paused and stores
        // autoConnect as false.
        host.until("the session ended") { !phone.session!!.active && !host.service.closing }
        assertEquals(false, host.service.active)
        assertEquals("自动连接已暂停", host.screen.status.text)
        assertEquals(false, host.settings.getBoolean("autoConnect", true))
    }

    @Test
    fun thePhonesHostUiRequestShowsTheSettingsOverTheVideo() {
        val phone = host.connectWired()
        host.firstFrame(phone)
        // The phone's request for the host UI brings the form back over the video while the
        // session stays active.
        phone.phoneRequestsHostUi()
        host.until("the settings over the video") { host.screen.visibility == View.VISIBLE }
        assertTrue(phone.session!!.active)
    }

    @Test
    fun theWirelessPathOnThisSdkStopsAtRadioPreparationWithTheCodesOwnMessage() {
        // With Bluetooth on and no transport stored, launch starts radio preparation. On this SDK
        // it fails with the hotspot-configuration message and a 5-second retry.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        host.launch()
        host.until("radio preparation to fail") { "蓝牙或热点暂未就绪" in host.screen.status.text }
        assertEquals(
            "蓝牙或热点暂未就绪，5 秒后自动重试：当前 Android 版本的热点配置读取尚未适配，请在车机系统热点设置中检查",
            host.screen.status.text
        )
        // No controller is created while preparation fails.
        assertNull(host.service.controller)
    }

    @Test
    fun choosingAPairedPhoneStoresItAndStartsTheAttempt() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val address = "AA:BB:CC:DD:EE:01"
        // One bonded phone, which the first item of the dialog picks.
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(address).also { shadowOf(it).setName("Ann's phone") }))
        host.launch()
        host.screen.phoneButton.performClick()
        shadowOf(host.dialog()).clickOnItem(0)
        host.idle()
        assertEquals("Ann's phone", host.screen.phoneButton.text)
        // Both the address and the name are stored, and the address goes to the service as
        // EXTRA_SELECTED_PHONE.
        assertEquals(listOf(address, "Ann's phone"), listOf(host.settings.getString("phone", null), host.settings.getString("phoneName", null)))
        assertEquals(address, host.started.last().getStringExtra(LegacySessionService.EXTRA_SELECTED_PHONE))
        host.until("the service to take the phone") { "正在切换到所选 iPhone" in host.service.report() }
    }

    @Test
    fun theManualHotspotDialogRefusesAnEmptySsidAndSavesAValidOne() {
        host.launch()
        // Counted before the dialog, so only the start that the dialog causes is checked below.
        val before = host.started.size
        // The dialog exists for the API 21-29 cars only.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 29 only around the click and restored in finally, so later code
        // sees the real value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        val dialog = try {
            host.screen.wifiCard.performClick()
            host.dialog().apply {
                findViewById<EditText>(R.id.hotspot_password)!!.setText("secret-pass")
                // A password without an SSID keeps the dialog open and stores nothing.
                getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                assertTrue(isShowing)
                assertNull(LegacyManualHotspotSettings.load(host.app))
                findViewById<EditText>(R.id.hotspot_ssid)!!.setText("Car AP")
                // A valid SSID saves the settings and closes the dialog. The start it triggers
                // carries manualHotspotChanged.
                getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        host.idle()
        assertEquals(false, dialog.isShowing)
        assertEquals(listOf("Car AP", "secret-pass"), LegacyManualHotspotSettings.load(host.app)!!.let { listOf(it.ssid, it.password) })
        assertTrue(host.started.drop(before).single().getBooleanExtra("manualHotspotChanged", false))
    }

    @Test
    fun frameRateResolutionAndVolumesAreStoredAndTheVolumesReachTheSink() {
        val phone = host.connectWired()
        // An LPCM media stream on 102 with one packet of a 12-byte header and 64 silent bytes, so
        // a media track exists to receive the gain.
        phone.phoneStartsAudio(102, AudioFormat(AudioCodecKind.LPCM, 48_000, 2, "media", 102))
        phone.phoneSendsAudioRtp(102, ByteArray(12) + ByteArray(64), 0)
        host.screen.frameRate.performClick()
        // The second option in each list: 60 fps, and a resolution stored as 1128x660 with scale
        // 110.
        shadowOf(host.dialog()).clickOnItem(1)
        host.screen.resolution.performClick()
        shadowOf(host.dialog()).clickOnItem(1)
        assertEquals("画面帧率：60 帧", host.screen.frameRate.text)
        assertEquals(
            listOf(60, 1128, 660, 110),
            listOf("videoFps", "videoWidth", "videoHeight", "videoScale").map { host.settings.getInt(it, 0) }
        )
        host.screen.audioVolumes.performClick()
        val dialog = host.dialog()
        // The dialog's two SeekBars in layout order, media first and navigation second.
        val (media, navigation) = CarHost.views(dialog.window!!.decorView).filterIsInstance<SeekBar>()
        media.progress = 50
        navigation.progress = 30
        // Progress values 50 and 30 are stored as gains 0.5 and 0.3.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals(listOf(0.5f, 0.3f), listOf("mediaGain", "navGain").map { host.settings.getFloat(it, 1f) })
        host.until("the media track at half volume") { VolumeTrack.gains.lastOrNull() == 0.5f }
        // An alert stream on 101 plays at the navigation gain.
        phone.phoneStartsAudio(101, AudioFormat(AudioCodecKind.LPCM, 48_000, 2, "alert", 101))
        phone.phoneSendsAudioRtp(101, ByteArray(12) + ByteArray(64) { 1 }, 0)
        host.until("the prompt at the navigation volume") { VolumeTrack.gains.lastOrNull() == 0.3f }
        host.finish()
        // Relaunching keeps the stored resolution.
        host.launch()
        assertEquals(listOf(1128, 660), listOf("videoWidth", "videoHeight").map { host.settings.getInt(it, 0) })
    }

    @Test
    fun aMediaKeyBroadcastAndATouchReachThePhone() {
        val phone = host.connectWired()
        host.firstFrame(phone)
        host.until("the media keys registered") { "方向盘媒体按键接收已注册" in host.service.report() }
        // The broadcast is addressed to LegacyMediaKeyReceiver directly, and KEYCODE_MEDIA_NEXT
        // reaches the phone as button 4.
        host.app.sendBroadcast(
            Intent(Intent.ACTION_MEDIA_BUTTON).setClass(host.app, LegacyMediaKeyReceiver::class.java)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        )
        host.until("next at the phone") { phone.mediaButtons == listOf(4) }
        // A touch at a quarter of the width and half the height arrives as 0.25 and 0.5, pressed
        // on down and released on up.
        val x = host.texture.width / 4f
        val y = host.texture.height / 2f
        host.texture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        host.texture.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0))
        assertEquals(listOf(true, false).map { listOf(AirPlayContact(0, 0.25, 0.5, it)) }, phone.touches)
    }

    @Test
    fun siriNeedsTheMicrophone() {
        val phone = host.connectWired()
        // With the microphone off, Siri only shows a toast and sends nothing.
        host.screen.siri.performClick()
        assertEquals("请先启用车机麦克风", ShadowToast.getTextOfLatestToast())
        host.screen.microphone.performClick()
        host.until("the microphone on") { host.screen.microphone.isEnabled }
        assertTrue(host.settings.getBoolean("microphone", false))
        assertEquals(0, phone.siriRequests)
        // Once the microphone is on, Siri reaches the phone and the car's microphone packets
        // follow.
        host.screen.siri.performClick()
        assertEquals(1, phone.siriRequests)
        host.until("the car's microphone at the phone") { phone.microphonePackets > 0 }
        // The report shows capture with the OPUS codec on the CONCENTUS backend.
        assertTrue(host.service.report().contains(Regex("Microphone started mode=capture codec=OPUS .*backend=CONCENTUS")))
    }
}
