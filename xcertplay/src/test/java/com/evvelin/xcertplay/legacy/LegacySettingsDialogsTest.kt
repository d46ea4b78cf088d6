/*
 * Drives the settings form's dialogs through CarHost: an update check against a local HTTPS
 * server, version history and about texts read from assets, wheel-key learning that later reaches
 * the phone, the device self-check, and copying the diagnostics report. Each test relies on
 * launch() having turned wired on and automatic connection off, and on dialog() to find the newest
 * showing dialog by its title. serve() swaps the process-wide HttpsURLConnection socket factory;
 * tearDown puts it back and stops the server.
 */
package com.evvelin.xcertplay.legacy

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.ClipboardManager
import android.content.Context
import android.text.Html
import android.view.KeyEvent
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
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
    private val host = CarHost()
    private var server: HttpsServer? = null
    /**
     * This is the default socket factory before any test changes it; tearDown restores it so the
     * test certificate's trust does not carry over.
     */
    private val hostSockets = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before
    fun launch() {
        host.settings.edit().putBoolean("wired", true).putBoolean("autoConnect", false).commit()
        host.launch()
    }

    @After
    fun tearDown() {
        host.close()
        server?.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(hostSockets)
    }

    private fun dialog(title: String): AlertDialog {
        // Only the latest AlertDialog is checked, so once a newer dialog is shown, an older one
        // with the same title no longer satisfies the wait.
        host.until("dialog $title") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // Idling lets work posted by the click run before the caller reads the result.
        host.idle()
    }

    /**
     * Works only for dialogs whose view is a ScrollView with a TextView as its first child; any
     * other layout throws ClassCastException.
     */
    private fun richText(dialog: AlertDialog) = ((shadowOf(dialog).view as ScrollView).getChildAt(0) as TextView).text.toString()

    private fun asset(path: String) = host.app.assets.open(path).bufferedReader().use { it.readText() }

    /** A real HTTPS server on loopback with a self-signed certificate that the host trusts. */
    private fun serve(body: () -> String, hits: MutableList<String>): String {
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val subject = X500Name("CN=127.0.0.1")
        val now = System.currentTimeMillis()
        // Self-signed: issuer and subject are the same name and the serial is 1. It is valid from
        // one minute ago to one hour ahead, and the IP subject alternative name lets hostname
        // checks pass for the loopback URL.
        val certificate = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(subject, BigInteger.ONE, Date(now - 60_000), Date(now + 3_600_000), subject, key.public)
                .addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private))
        )
        val password = "test".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("server", key.private, password, arrayOf(certificate)) }
        val serverTls = SSLContext.getInstance("TLS").apply {
            // The server side gets key managers only, with default trust and randomness.
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("server", certificate) }
        val hostTls = SSLContext.getInstance("TLS").apply {
            // The host side trusts this one certificate and nothing else.
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers, null)
        }
        // The setting is process-wide, so every later HttpsURLConnection without its own factory
        // uses this trust.
        HttpsURLConnection.setDefaultSSLSocketFactory(hostTls.socketFactory)
        // Port 0 picks a free port, which is read back into the returned URL; backlog 0 means the
        // system default.
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).also { server = it }
        https.httpsConfigurator = HttpsConfigurator(serverTls)
        // body() runs on every request, so changes the test makes between checks are served, and
        // each request's method is logged in hits.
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
        // One above the build's own code, so the manifest reads as newer.
        var versionCode = BuildConfig.VERSION_CODE + 1
        // This text is appended after the JSON; it is later set to "}" to make the body
        // unparseable.
        var suffix = ""
        val hits = mutableListOf<String>()
        val url = serve({
            """{"schemaVersion":1,"packageName":"${BuildConfig.APPLICATION_ID}","channel":"${BuildConfig.RELEASE_CHANNEL}",
            "latest":{"versionCode":$versionCode,"versionName":"v$versionCode","minSdk":19,
            "downloadUrl":"https://127.0.0.1/app.apk","notesHtml":"<p>notes</p>"}}$suffix"""
        }, hits)
        host.settings.edit().putString("updateManifestUrl", url).commit()
        fun check(title: String): AlertDialog {
            host.screen.checkUpdate.performClick()
            // The checking text is already shown right after the click, before the request
            // completes.
            assertEquals("正在检查更新…", host.screen.updateStatus.text.toString())
            // Waits for the button to be enabled again, which marks the end of the check.
            host.until("check done") { host.screen.checkUpdate.isEnabled }
            return dialog(title)
        }
        val newer = check("发现新版本")
        assertTrue(host.screen.updateStatus.text.startsWith("发现新版本 v$versionCode · "))
        assertTrue(richText(newer).contains("notes"))
        // Equal to the build's code, so the same manifest now reads as up to date.
        versionCode = BuildConfig.VERSION_CODE
        check("已是最新版本")
        assertTrue(host.screen.updateStatus.text.startsWith("当前已是最新版本 · "))
        suffix = "}"
        check("暂时无法检查更新")
        assertEquals("检查失败，请检查网络后重试", host.screen.updateStatus.text.toString())
        // Three GETs: the failing check still reached the server, so its failure comes from the
        // extra brace, not from the network.
        assertEquals(listOf("GET", "GET", "GET"), hits)
    }

    @Test
    fun versionHistoryAndAboutComeFromTheAssets() {
        host.screen.versionHistory.performClick()
        // The history dialog is expected to show the first entry of the releases asset.
        val release = JSONArray(asset("easyplay/releases.json")).getJSONObject(0)
        val history = richText(dialog("版本记录"))
        assertTrue(history, history.contains(release.getString("versionName")))
        // Notes are compared as Html renders them to plain text, trimmed.
        assertTrue(history, history.contains(Html.fromHtml(release.getString("notesHtml")).toString().trim()))
        host.screen.about.performClick()
        val about = richText(dialog("关于 EasyPlay"))
        assertTrue(about, about.startsWith("版本 ${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）"))
        assertTrue(about, about.contains(Html.fromHtml(asset("easyplay/about.html")).toString().trim()))
    }

    @Test
    fun aLearnedWheelKeySendsItsMediaButtonToThePhone() {
        host.screen.wheelLearning.performClick()
        val learning = dialog("方向盘按键学习")
        // Picks the learning row whose label starts with NEXT's label.
        CarHost.views(shadowOf(learning).view).filterIsInstance<Button>().first { it.text.startsWith(LegacyWheelAction.NEXT.label) }.performClick()
        // The dialog's window has the focus, so the wheel key reaches it.
        learning.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, 0))
        learning.dispatchKeyEvent(KeyEvent(0, 10, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_1, 0))
        // A fresh LegacyWheelMappings over the app sees the binding, so learning stored it outside
        // the dialog.
        assertEquals(LegacyWheelInput("ANDROID", KeyEvent.KEYCODE_BUTTON_1), LegacyWheelMappings(host.app).binding(LegacyWheelAction.NEXT))
        click(learning, AlertDialog.BUTTON_POSITIVE)

        val phone = host.session { host.screen.connect.performClick() }
        // The same key, now sent to the activity during a session, resolves to NEXT and reaches
        // the phone as media button 4.
        host.activity.dispatchKeyEvent(KeyEvent(100, 100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, 0))
        host.activity.dispatchKeyEvent(KeyEvent(100, 110, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_1, 0))
        host.until("next at the phone") { phone.mediaButtons == listOf(4) }
    }

    @Test
    fun theSelfCheckReportsEachDevicePart() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        host.screen.diagnostics.performClick()
        // The neutral button of the diagnostics dialog starts the self-check.
        click(dialog("诊断信息"), AlertDialog.BUTTON_NEUTRAL)
        val report = shadowOf(dialog("车机自检结果")).message.toString()
        val lines = report.lines()
        assertEquals(report, listOf("认证：本地身份已就绪，已信任 0 台设备", "蓝牙：已开启"), listOf(lines[0], lines[2]))
        // There must be exactly four lines: identity, decoder, Bluetooth and hotspot. Only the
        // start of the decoder and hotspot lines is fixed.
        assertTrue(report, lines[1].startsWith("解码器：H.264=true ") && lines[3].startsWith("热点：") && lines.size == 4)
        // The same report is also saved in the app's files directory.
        assertEquals(report, File(host.app.filesDir, "legacy-device-diagnostics.txt").readText())
        assertEquals("车机自检完成", host.screen.status.text.toString())
    }

    @Test
    fun theDiagnosticsDialogCopiesTheServiceReport() {
        host.screen.diagnostics.performClick()
        val diagnostics = dialog("诊断信息")
        val report = shadowOf(diagnostics).message.toString()
        // Matches the preferences written in launch().
        assertTrue(report, report.contains("wired=true; automatic=false"))
        click(diagnostics, AlertDialog.BUTTON_POSITIVE)
        val clipboard = host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The positive button copies the report text unchanged.
        assertEquals(report, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
