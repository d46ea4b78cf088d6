/*
 * Checks that Android media key codes map to the service's button codes, and that other keys map
 * to null.
 */
package com.evvelin.xcertplay.airplay

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarPlayMediaButtonTest {
    @Test
    fun mediaKeysMapToTheServiceButtonCodes() {
        val codes = listOf(
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_MEDIA_STOP,
        ).map(CarPlayMediaButton::forKeyCode)
        // Play-pause and the headset hook share code 3, and volume up and stop get no code.
        assertEquals(listOf(1, 2, 3, 3, 4, 5, null, null), codes)
    }
}
