/*
 * The car self-test behind "运行车机自检": one line each for authentication, decoders, Bluetooth
 * and the hotspot. It runs on a background thread while no session is busy or active.
 */
package com.evvelin.xcertplay.legacy

import android.content.Context
import com.evvelin.xcertplay.media.LegacyMediaCapabilities
import com.evvelin.xcertplay.network.CarHotspotStatus

internal object LegacyDeviceDiagnostics {
    /** A check that throws gives its own failure line, so the other checks still report. */
    fun run(context: Context): String = listOf(
        check("认证") {
            val storage = LegacyStorage(context)
            storage.prepareAuthentication()
            storage.identity()
            "本地身份已就绪，已信任 ${storage.pairings().size} 台设备"
        },
        check("解码器") {
            val video = LegacyMediaCapabilities.detect()
            "H.264=${video.avcDecode} AAC=${video.aacDecode} Opus收=${video.opusDecode}/发=${video.opusEncode}"
        },
        check("蓝牙") { if (LegacyBluetoothController.isReady(context)) "已开启" else "未开启" },
        check("热点") {
            when (CarHotspotStatus.isEnabled(context)) {
                true -> "已开启"
                false -> "未开启"
                null -> "状态未知"
            }
        },
    ).joinToString("\n")

    private fun check(name: String, probe: () -> String): String = try {
        "$name：${probe()}"
    } catch (error: Exception) {
        "$name：检查失败（${error.javaClass.simpleName}）"
    }
}
