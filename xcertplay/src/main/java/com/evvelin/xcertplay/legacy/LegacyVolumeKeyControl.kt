/*
 * Raises or lowers one audio stream a step with the volume UI shown, returning false instead of
 * throwing if the AudioManager call fails.
 */
package com.evvelin.xcertplay.legacy

import android.media.AudioManager

object LegacyVolumeKeyControl {
    fun adjust(manager: AudioManager, stream: Int, direction: Int): Boolean {
        require(direction == AudioManager.ADJUST_RAISE || direction == AudioManager.ADJUST_LOWER)
        return try {
            // With USE_DEFAULT_STREAM_TYPE the system picks the stream, so the suggested-stream
            // call is used.
            if (stream == AudioManager.USE_DEFAULT_STREAM_TYPE) {
                @Suppress("DEPRECATION")
                manager.adjustSuggestedStreamVolume(direction, stream, AudioManager.FLAG_SHOW_UI)
            } else {
                @Suppress("DEPRECATION")
                manager.adjustStreamVolume(stream, direction, AudioManager.FLAG_SHOW_UI)
            }
            true
        } catch (_: Throwable) {
            false
        }
    }
}
