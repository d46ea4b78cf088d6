/*
 * Turns an Android media key code into its CarPlay media button code, or null for any other key.
 */
package com.evvelin.xcertplay.airplay

import android.view.KeyEvent

/**
 * CarPlay media button codes: 1 play, 2 pause, 3 toggle, 4 next, 5 previous.
 */
object CarPlayMediaButton {
    fun forKeyCode(keyCode: Int): Int? = when (keyCode) {
        KeyEvent.KEYCODE_MEDIA_PLAY -> 1
        KeyEvent.KEYCODE_MEDIA_PAUSE -> 2
        // A headset hook press counts as the toggle, so it gives 3 like the play-pause key.
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK -> 3
        KeyEvent.KEYCODE_MEDIA_NEXT -> 4
        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> 5
        else -> null
    }
}
