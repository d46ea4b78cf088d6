/*
 * Runs the update check and shows the about and version-history dialogs for a settings screen.
 * checkForUpdates fetches a manifest through the injected executor, then moves back to the UI
 * thread. There it stores the outcome in preferences, reports it through onStatus and opens a
 * result dialog via showResult. A generation counter, bumped by each check and by onUnavailable,
 * lets late results be dropped. The checking flag keeps a second check from starting while one is
 * pending.
 */
package com.evvelin.xcertplay.legacy

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.widget.Toast
import org.json.JSONArray
import java.text.DateFormat
import java.util.Date

/**
 * By default fetchManifest calls the repository's fetch and execute starts one daemon thread per
 * check, so the network call stays off the UI thread.
 */
internal class EasyPlayVersionSettings(
    private val activity: Activity,
    private val canShow: () -> Boolean,
    private val showDialog: (AlertDialog.Builder) -> Boolean,
    private val onStatus: (String, Boolean) -> Unit,
    private val repository: EasyPlayUpdateRepository = EasyPlayUpdateRepository(),
    private val fetchManifest: (String) -> EasyPlayUpdateRepository.Manifest = repository::fetch,
    private val execute: (() -> Unit) -> Unit = { task -> Thread(task, "easyplay-update-check").apply { isDaemon = true }.start() },
) {
    private val prefs = LegacyStorage(activity).settings
    // True from the start of a check until its result is handled or onUnavailable cancels it.
    private var checking = false
    // Only the UI thread reads or writes this; the background task just carries a copy of it as
    // its token.
    private var generation = 0

    // Shows the persisted status at once, before any check has run in this session.
    init { onStatus(savedStatus(), false) }
    fun checkForUpdates() {
        if (!canShow() || checking) return
        val url = updateUrl()
        if (url.isEmpty()) { onStatus("尚未配置更新服务", false); return }
        // Example: this check takes token 1, then onUnavailable raises generation to 2, so the
        // later result with token 1 is ignored.
        val token = ++generation
        checking = true; onStatus("正在检查更新…", true)
        execute {
            // Any fetch exception is captured here and handled in onFailure on the UI thread,
            // rather than escaping on the worker thread.
            val result = runCatching { fetchManifest(url) }
            activity.runOnUiThread {
                // Drop results of checks that were superseded or cancelled in the meantime
                if (token != generation || !canShow()) return@runOnUiThread
                // Cleared only for the current token; a dropped result leaves the flag as
                // onUnavailable set it.
                checking = false
                result.onSuccess { manifest ->
                    val status = repository.check(manifest)
                    val message = when (status) {
                        is EasyPlayUpdateRepository.CheckResult.UpdateAvailable -> "发现新版本 ${status.release.versionName}"
                        is EasyPlayUpdateRepository.CheckResult.UpToDate -> "当前已是最新版本"
                        is EasyPlayUpdateRepository.CheckResult.Incompatible -> "新版本不支持当前 Android 系统"
                    }
                    // Persisted so savedStatus can rebuild the status line after the screen is
                    // recreated.
                    prefs.edit().putLong("updateCheckedAt", System.currentTimeMillis()).putString("updateCheckMessage", message).apply()
                    // Stored only when the manifest carries it, so an earlier copy survives
                    // manifests that lack it.
                    manifest.aboutHtml?.let { prefs.edit().putString("updateAboutHtml", it).apply() }
                    onStatus(savedStatus(), false)
                    showResult(status)
                }.onFailure {
                    onStatus("检查失败，请检查网络后重试", false)
                    // The retry button re-enters checkForUpdates, which checks canShow and
                    // checking again.
                    showDialog(AlertDialog.Builder(activity).setTitle("暂时无法检查更新").setMessage("请确认车机可以访问互联网，稍后重试。此次检查没有确认最新版本。")
                        .setPositiveButton("重试") { _, _ -> checkForUpdates() }.setNegativeButton("关闭", null))
                }
            }
        }
    }

    private fun showResult(status: EasyPlayUpdateRepository.CheckResult) {
        // Each result variant carries a release, so the dialog body is built the same way for all
        // three.
        val release = when (status) {
            is EasyPlayUpdateRepository.CheckResult.UpdateAvailable -> status.release
            is EasyPlayUpdateRepository.CheckResult.UpToDate -> status.release
            is EasyPlayUpdateRepository.CheckResult.Incompatible -> status.release
        }
        val title = when (status) {
            is EasyPlayUpdateRepository.CheckResult.UpdateAvailable -> "发现新版本"
            is EasyPlayUpdateRepository.CheckResult.UpToDate -> "已是最新版本"
            is EasyPlayUpdateRepository.CheckResult.Incompatible -> "新版本暂不兼容"
        }
        val summary = when (status) {
            is EasyPlayUpdateRepository.CheckResult.UpdateAvailable -> "点击“下载 APK”后会打开浏览器，下载完成后可覆盖安装。"
            is EasyPlayUpdateRepository.CheckResult.UpToDate -> "暂无比当前安装版本更新的发布。"
            is EasyPlayUpdateRepository.CheckResult.Incompatible -> "该版本需要 Android API ${release.minSdk} 或更高系统，当前为 API ${Build.VERSION.SDK_INT}。"
        }
        // Version strings are HTML-encoded, while summary and notesHtml go in as markup.
        val body = "<h2>${escape(release.versionName)}</h2><p>当前版本：${escape("0.2.7-lynk-api19-preview45")}</p>" +
            (release.publishedAt?.let { "<p>发布时间：${escape(it)}</p>" }.orEmpty()) +
            "<p>$summary</p><h3>更新说明</h3>${release.notesHtml}"
        val dialog = AlertDialog.Builder(activity).setTitle(title)
            .setView(EasyPlayRichText.createView(activity, body)).setNegativeButton("关闭", null)
        if (status is EasyPlayUpdateRepository.CheckResult.UpdateAvailable) {
            // canShow is checked again at click time because the dialog can stay open after the
            // screen stops accepting dialogs.
            dialog.setPositiveButton("下载 APK") { _, _ -> if (canShow()) openDownload(release.downloadUrl) }
        }
        showDialog(dialog)
    }

    fun showAbout() {
        if (!canShow()) return
        val body = "<p><b>版本 ${escape("0.2.7-lynk-api19-preview45")}（45）</b></p>" +
            (prefs.getString("updateAboutHtml", null) ?: readAsset("easyplay/about.html"))
        showDialog(AlertDialog.Builder(activity).setTitle("关于 EasyPlay")
            .setView(EasyPlayRichText.createView(activity, body)).setPositiveButton("关闭", null))
    }

    fun showVersionHistory() {
        if (!canShow()) return
        val body = runCatching {
            // Expects an array of objects in which versionName and notesHtml are required. A
            // missing publishedAt becomes an empty paragraph, and any parse error replaces the
            // whole body with the fallback text.
            val items = JSONArray(readAsset("easyplay/releases.json"))
            buildString {
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    append("<h2>").append(escape(item.getString("versionName"))).append("</h2>")
                    append("<p>").append(escape(item.optString("publishedAt"))).append("</p>")
                    append(item.getString("notesHtml"))
                }
            }
        }.getOrDefault("<p>暂时无法读取版本记录。</p>")
        showDialog(AlertDialog.Builder(activity).setTitle("版本记录")
            .setView(EasyPlayRichText.createView(activity, body)).setPositiveButton("关闭", null))
    }

    fun onUnavailable() {
        // Incremented even when no check is running, so any result still in flight is discarded.
        generation++
        if (checking) { checking = false; onStatus("检查已取消，可返回设置重试", false) }
    }

    private fun updateUrl(): String =
        prefs.getString("updateManifestUrl", null) ?: "https://updates.example/latest.json"

    private fun savedStatus(): String {
        val checkedAt = prefs.getLong("updateCheckedAt", 0L)
        // A value of 0 means no check has finished yet, so a hint is shown in place of a
        // timestamp.
        if (checkedAt <= 0L) return if (updateUrl().isEmpty()) "尚未配置更新服务" else "点击检查新版本"
        val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(checkedAt))
        return prefs.getString("updateCheckMessage", "检查已完成") + " · " + time
    }

    private fun readAsset(path: String): String =
        runCatching { activity.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() } }
            .getOrDefault("<p>内容暂时无法读取。</p>")

    private fun escape(value: String): String = TextUtils.htmlEncode(value)

    private fun openDownload(url: String) {
        try {
            // Errors from validateDownloadUrl fall into the generic catch below;
            // ActivityNotFoundException is listed first because it is also an Exception.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(EasyPlayUpdateRepository.validateDownloadUrl(url))))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, "未找到浏览器，请在手机或电脑下载更新包后安装", Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            Toast.makeText(activity, "暂时无法打开下载地址", Toast.LENGTH_LONG).show()
        }
    }
}
