// Stand-in for the car head unit that hosts the app, which cannot be had here: it does Android's part for LegacyActivity under Robolectric and nothing more, prints the status the screen shows and writes a screenshot.
package com.evvelin.xcertplay.host

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.legacy.LegacyActivity
import com.evvelin.xcertplay.legacy.LegacyConnectionScreen
import com.evvelin.xcertplay.legacy.LegacySessionService
import com.evvelin.xcertplay.legacy.LegacyStorage
import com.evvelin.xcertplay.orchestration.CarPlayController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration

/**
 * Run with `mvn -B -ntp test -Dtest=LegacyHostMain` (add `-Dwired=true` to store the USB mode and
 * press Connect). It stops once the form hides behind the video, or after `-Dseconds` (20).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LegacyHostMain {
    @Test
    fun main() {
        val app = RuntimeEnvironment.getApplication()
        // What the user granted (runtime permissions and the VPN consent), and the car's H.264 decoder.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        ShadowVpnService.setPrepareResult(null)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.car.avc.decoder").setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                    .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel41 }))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
                    .build(),
            ).build(),
        )
        val vehicle = VendorServices.install(app)
        val wired = System.getProperty("wired")?.toBoolean()
        if (wired != null) {
            // The user's stored choice: this connection mode, connecting when Connect is pressed.
            LegacyStorage(app).settings.edit().putBoolean("wired", wired).putBoolean("autoConnect", false).commit()
        }
        // BIND_AUTO_CREATE: Android creates the service and hands its binder to the activity.
        val service = Robolectric.buildService(LegacySessionService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, LegacySessionService::class.java),
            ComponentName(app, LegacySessionService::class.java),
            service.onBind(Intent(app, LegacySessionService::class.java)),
        )
        var startId = 0
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LegacyActivity::class.java)
        val controller = Robolectric.buildActivity(LegacyActivity::class.java, launcher).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        // The compositor gives the TextureView its surface once it is laid out.
        val texture = find(root) { it is TextureView } as TextureView
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), texture.width, texture.height)
        val screen = find(root) { it is LegacyConnectionScreen } as LegacyConnectionScreen
        var shown = ""
        var phoneScreen = false
        var keyframesAnswered = 0
        val keyframe = byteArrayOf(0, 0, 0, 3, 0x65, -120, -124)
        fun step() {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                // Robolectric lists binds with the starts; only a start reaches onStartCommand.
                if (intent.action != null && intent.component?.className == LegacySessionService::class.java.name) {
                    service.onStartCommand(intent, 0, ++startId)
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Once a session is active, the stand-in phone shows its screen: an H.264 configuration and one keyframe.
            val phone = CarPlayController.current
            if (service.active && phone != null && !phoneScreen) {
                phoneScreen = true
                phone.phoneSendsVideoConfig(byteArrayOf(1, 0x42, 0, 0x1E, -1, -31, 0, 4, 0x67, 0x42, 0, 0x1E, 1, 0, 2, 0x68, -50))
                phone.phoneSendsVideoFrame(keyframe)
            }
            // The phone answers the car's keyframe requests with a keyframe.
            if (phone != null && phone.keyframeRequests > keyframesAnswered) {
                keyframesAnswered = phone.keyframeRequests
                phone.phoneSendsVideoFrame(keyframe)
            }
            val now = if (screen.visibility == View.VISIBLE) screen.status.text.toString() else "（画面已显示，设置界面已隐藏）"
            if (now != shown) println("[screen] $now".also { shown = now })
            Thread.sleep(50)
        }
        fun runUntil(millis: Long, done: () -> Boolean) {
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end && !done()) step()
        }
        val seconds = System.getProperty("seconds", "20").toLong()
        runUntil(2_000) { false }
        screenshot(root, File(System.getProperty("screenshot", "target/legacy-start.png")))
        if (wired == true) screen.connect.performClick()
        runUntil(seconds * 1000) { screen.visibility != View.VISIBLE }
        CarPlayController.current?.takeIf { service.active }?.let { phone ->
            // The stand-in phone plays a song and starts route guidance; the car's outputs show what reaches them.
            phone.phoneSendsIap2(iap2(0x5001, param(0, param(0x0001, text("Song")), param(0x000C, text("Singer"))), param(1, param(0, byteArrayOf(1)))))
            phone.phoneSendsIap2(iap2(0x5202, param(1, byteArrayOf(0, 0)), param(3, byteArrayOf(1)), param(4, text("Main St"))))
            phone.phoneSendsIap2(iap2(0x5201, param(1, byteArrayOf(1)), param(6, ByteArray(4), byteArrayOf(0, 0, 2, 88)), param(7, byteArrayOf(0, 0, 11, -72)), param(10, byteArrayOf(0, 0, 0, -6)), param(13, byteArrayOf(0, 0))))
            runUntil(5_000) { vehicle.mediaCenter.title != null && vehicle.cluster.turns.isNotEmpty() }
            println("[media centre] title=${vehicle.mediaCenter.title} artist=${vehicle.mediaCenter.artist} status=${vehicle.mediaCenter.playbackStatus}")
            vehicle.cluster.turns.forEach { println("[cluster] turn state=${it.turnState} street=${it.streetName} distance=${it.distanceToNextGuidance}") }
        }
        controller.pause().stop().destroy()
        service.onDestroy()
    }

    private fun param(id: Int, vararg payload: ByteArray): ByteArray {
        val body = payload.fold(ByteArray(0)) { all, part -> all + part }
        return byteArrayOf(((body.size + 4) shr 8).toByte(), (body.size + 4).toByte(), (id shr 8).toByte(), id.toByte()) + body
    }

    private fun text(value: String) = value.toByteArray() + 0

    private fun iap2(id: Int, vararg params: ByteArray) = Iap2Frame(id, params.fold(ByteArray(0)) { all, part -> all + part })

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (index in 0 until view.childCount) find(view.getChildAt(index), match)?.let { return it }
        return null
    }

    private fun screenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[host] screenshot ${file.absolutePath}")
    }
}
