/*
 * Supplies the media and navigation playback gains saved in preferences.
 */
package com.evvelin.xcertplay.legacy

import android.content.SharedPreferences

/** Gains from 0 to 1; a missing, unreadable or out-of-range value reads as 1. */
internal class LegacyAudioSettings(val mediaGain: Float, val navGain: Float) {
    companion object {
        const val MEDIA_GAIN_KEY = "mediaGain"
        const val NAV_GAIN_KEY = "navGain"

        fun read(settings: SharedPreferences) =
            LegacyAudioSettings(gain(settings, MEDIA_GAIN_KEY), gain(settings, NAV_GAIN_KEY))

        private fun gain(settings: SharedPreferences, key: String): Float {
            // A stored value of another type makes getFloat throw, and that also falls back to 1.
            val value = try {
                settings.getFloat(key, 1f)
            } catch (_: Throwable) {
                1f
            }
            return value.takeIf { it in 0f..1f } ?: 1f
        }
    }
}
