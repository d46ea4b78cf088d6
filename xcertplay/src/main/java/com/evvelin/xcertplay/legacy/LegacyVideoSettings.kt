/*
 * Supplies the video frame rate saved in preferences.
 */
package com.evvelin.xcertplay.legacy

import android.content.SharedPreferences

/** Reads the saved frame rate, falling back to 30 unless it is 30 or 60. */
internal object LegacyVideoSettings {
    const val FRAME_RATE_KEY = "videoFps"

    fun frameRate(settings: SharedPreferences): Int {
        // A stored value of another type makes getInt throw, and that also falls back to 30.
        val value = try {
            settings.getInt(FRAME_RATE_KEY, 30)
        } catch (_: Throwable) {
            30
        }
        return value.takeIf { it == 30 || it == 60 } ?: 30
    }
}
