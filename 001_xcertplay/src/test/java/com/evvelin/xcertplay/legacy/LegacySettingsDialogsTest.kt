package com.evvelin.xcertplay.legacy

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.text.Html
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.evvelin.xcertplay.host.VendorServices
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** The settings form's dialogs, with LegacyActivity bound to LegacySessionService as the host runs them. */
@RunWith(RobolectricTestRunner::class)
class LegacySettingsDialogsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = LegacyStorage(app).settings
    private lateinit var service: LegacySessionService
    private lateinit var controller: ActivityController<LegacyActivity>
    private lateinit var screen: LegacyConnectionScreen
    private var server: HttpsServer? = null
    private val hostSockets = HttpsURLConnection.getDefaultSSLSocketFactory()
    private var startId = 0

    @Before
    fun launch() {
        // What the user granted (runtime permissions and the VPN consent), and the car's H.264 decoder.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        ShadowVpnService.setPrepareResult(null)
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
        VendorServices.install(app)
        settings.edit().putBoolean("wired", true).putBoolean("autoConnect", false).commit()
        service = Robolectric.buildService(LegacySessionService::class.java).create().get()
        val intent = Intent(app, LegacySessionService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, LegacySessionService::class.java), service.onBind(intent)
        )
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LegacyActivity::class.java)
        controller = Robolectric.buildActivity(LegacyActivity::class.java, launcher).setup()
        screen = find(controller.get().window.decorView) { it is LegacyConnectionScreen } as LegacyConnectionScreen
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        // The stop finishes on the main looper; waiting for it keeps its callback out of the next test.
        service.stopSession()
        until("the stop") { service.canBeginWheelLearning }
        service.onDestroy()
        server?.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(hostSockets)
    }

    /** Idles the main looper and hands started services to the service, as Android would, until [done]. */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            while (true) {
                val started = shadowOf(app).nextStartedService ?: break
                if (started.component?.className == LegacySessionService::class.java.name) service.onStartCommand(started, 0, ++startId)
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (index in 0 until view.childCount) find(view.getChildAt(index), match)?.let { return it }
        return null
    }

    private fun dialog(title: String): AlertDialog {
        until("dialog $title") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun richText(dialog: AlertDialog) = ((shadowOf(dialog).view as ScrollView).getChildAt(0) as TextView).text.toString()

    private fun asset(path: String) = app.assets.open(path).bufferedReader().use { it.readText() }

    /** A real HTTPS server on loopback with a self-signed certificate that the host trusts. */
    private fun serve(body: () -> String, hits: MutableList<String>): String {
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val subject = X500Name("CN=127.0.0.1")
        val now = System.currentTimeMillis()
        val certificate = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(subject, BigInteger.ONE, Date(now - 60_000), Date(now + 3_600_000), subject, key.public)
                .addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private))
        )
        val password = "test".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("server", key.private, password, arrayOf(certificate)) }
        val serverTls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("server", certificate) }
        val hostTls = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers, null)
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(hostTls.socketFactory)
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).also { server = it }
        https.httpsConfigurator = HttpsConfigurator(serverTls)
        https.createContext("/latest.json") { exchange ->
            val bytes = body().toByteArray()
            hits += exchange.requestMethod
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        https.start()
        return "https://127.0.0.1:${https.address.port}/latest.json"
    }

    @Test
    fun updateCheckReadsTheManifestNamedByThePreference() {
        var versionCode = BuildConfig.VERSION_CODE + 1
        var suffix = ""
        val hits = mutableListOf<String>()
        val url = serve({
            """{"schemaVersion":1,"packageName":"${BuildConfig.APPLICATION_ID}","channel":"${BuildConfig.RELEASE_CHANNEL}",
            "latest":{"versionCode":$versionCode,"versionName":"v$versionCode","minSdk":19,
            "downloadUrl":"https://127.0.0.1/app.apk","notesHtml":"<p>notes</p>"}}$suffix"""
        }, hits)
        settings.edit().putString("updateManifestUrl", url).commit()
        fun check(title: String): AlertDialog {
            screen.checkUpdate.performClick()
            assertEquals("正在检查更新…", screen.updateStatus.text.toString())
            until("check done") { screen.checkUpdate.isEnabled }
            return dialog(title)
        }
        val newer = check("发现新版本")
        assertTrue(screen.updateStatus.text.startsWith("发现新版本 v$versionCode · "))
        assertTrue(richText(newer).contains("notes"))
        versionCode = BuildConfig.VERSION_CODE
        check("已是最新版本")
        assertTrue(screen.updateStatus.text.startsWith("当前已是最新版本 · "))
        suffix = "}"
        check("暂时无法检查更新")
        assertEquals("检查失败，请检查网络后重试", screen.updateStatus.text.toString())
        assertEquals(listOf("GET", "GET", "GET"), hits)
    }

    @Test
    fun versionHistoryAndAboutComeFromTheAssets() {
        screen.versionHistory.performClick()
        val release = JSONArray(asset("easyplay/releases.json")).getJSONObject(0)
        val history = richText(dialog("版本记录"))
        assertTrue(history, history.contains(release.getString("versionName")))
        assertTrue(history, history.contains(Html.fromHtml(release.getString("notesHtml")).toString().trim()))
        screen.about.performClick()
        val about = richText(dialog("关于 EasyPlay"))
        assertTrue(about, about.startsWith("版本 ${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）"))
        assertTrue(about, about.contains(Html.fromHtml(asset("easyplay/about.html")).toString().trim()))
    }

    @Test
    fun aLearnedWheelKeySendsItsMediaButtonToThePhone() {
        screen.wheelLearning.performClick()
        val learning = dialog("方向盘按键学习")
        (find(shadowOf(learning).view) { it is Button && it.text.startsWith(LegacyWheelAction.NEXT.label) } as Button).performClick()
        // The dialog's window has the focus, so the wheel key reaches it.
        learning.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, 0))
        learning.dispatchKeyEvent(KeyEvent(0, 10, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_1, 0))
        assertEquals(LegacyWheelInput("ANDROID", KeyEvent.KEYCODE_BUTTON_1), LegacyWheelMappings(app).binding(LegacyWheelAction.NEXT))
        click(learning, AlertDialog.BUTTON_POSITIVE)

        val texture = find(controller.get().window.decorView) { it is TextureView } as TextureView
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 1280, 720)
        val earlier = CarPlayController.current
        screen.connect.performClick()
        until("an active session") { CarPlayController.current.let { it !== earlier && it?.session?.active == true } }
        val phone = CarPlayController.current!!
        phone.phoneSendsVideoConfig(byteArrayOf(1, 0x42, 0, 0x1E, -1, -31, 0, 4, 0x67, 0x42, 0, 0x1E, 1, 0, 2, 0x68, -50))
        phone.phoneSendsVideoFrame(byteArrayOf(0, 0, 0, 3, 0x65, -120, -124))
        until("the first frame") { service.hasVideoFrame }
        controller.get().dispatchKeyEvent(KeyEvent(100, 100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, 0))
        controller.get().dispatchKeyEvent(KeyEvent(100, 110, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_1, 0))
        until("next at the phone") { phone.mediaButtons == listOf(4) }
    }

    @Test
    fun theSelfCheckReportsEachDevicePart() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        screen.diagnostics.performClick()
        click(dialog("诊断信息"), AlertDialog.BUTTON_NEUTRAL)
        val report = shadowOf(dialog("车机自检结果")).message.toString()
        val lines = report.lines()
        assertEquals(report, listOf("认证：本地身份已就绪，已信任 0 台设备", "蓝牙：已开启"), listOf(lines[0], lines[2]))
        assertTrue(report, lines[1].startsWith("解码器：H.264=true ") && lines[3].startsWith("热点：") && lines.size == 4)
        assertEquals(report, File(app.filesDir, "legacy-device-diagnostics.txt").readText())
        assertEquals("车机自检完成", screen.status.text.toString())
    }

    @Test
    fun theDiagnosticsDialogCopiesTheServiceReport() {
        screen.diagnostics.performClick()
        val diagnostics = dialog("诊断信息")
        val report = shadowOf(diagnostics).message.toString()
        assertTrue(report, report.contains("wired=true; automatic=false"))
        click(diagnostics, AlertDialog.BUTTON_POSITIVE)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(report, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
