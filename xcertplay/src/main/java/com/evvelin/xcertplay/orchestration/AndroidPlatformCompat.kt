/*
 * Returns a private no-backup directory on any Android version, and a user-facing message when the
 * SDK cannot run the chosen CarPlay transport and hotspot mode; null means the combination is
 * allowed.
 */
package com.evvelin.xcertplay.orchestration

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException

fun appNoBackupFilesDir(context: Context): File =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        context.noBackupFilesDir
    } else {
        // Before Lollipop there is no noBackupFilesDir, so a no_backup folder under filesDir is
        // created on demand or reused.
        File(context.filesDir, "no_backup").also { directory ->
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IOException("Could not prepare private identity storage")
            }
        }
    }

fun unsupportedCarPlayPlatform(
    sdk: Int,
    transport: CarPlayTransport,
    hotspot: WirelessHotspotMode,
): String? = when {
    transport == CarPlayTransport.WIRED && sdk < Build.VERSION_CODES.KITKAT ->
        "Wired CarPlay requires Android 4.4 or later in this build."
    // Manual mode is exempt here, so SDK 24 with MANUAL gives null.
    transport == CarPlayTransport.WIRELESS && sdk < Build.VERSION_CODES.O && hotspot != WirelessHotspotMode.MANUAL ->
        "Automatic CarPlay hotspots require Android 8 or later. Turn on the car hotspot and choose manual hotspot mode."
    else -> null
}
