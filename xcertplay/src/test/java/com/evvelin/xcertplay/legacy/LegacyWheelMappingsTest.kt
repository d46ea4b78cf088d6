/*
 * Unit checks of LegacyWheelMappings: assigning, moving, clearing and resetting key bindings, and
 * which inputs never resolve to an action.
 */
package com.evvelin.xcertplay.legacy

import android.view.KeyEvent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegacyWheelMappingsTest {
    private val mappings = LegacyWheelMappings(RuntimeEnvironment.getApplication())
    /**
     * A key with no default action: once its binding is cleared, it resolves to nothing.
     */
    private val key = LegacyWheelInput(LegacyWheelInput.ANDROID, KeyEvent.KEYCODE_F1)

    @Test
    fun assignMovesAnInputAndClearAndResetRestoreDefaults() {
        mappings.assign(key, LegacyWheelAction.NEXT)
        assertEquals(LegacyWheelAction.NEXT, mappings.resolve(key))
        // The same key given to another action leaves the first one unbound.
        mappings.assign(key, LegacyWheelAction.VOICE)
        assertNull(mappings.binding(LegacyWheelAction.NEXT))
        assertEquals(LegacyWheelAction.VOICE, mappings.resolve(key))
        mappings.clear(LegacyWheelAction.VOICE)
        assertNull(mappings.resolve(key))

        val next = LegacyWheelInput(LegacyWheelInput.ANDROID, KeyEvent.KEYCODE_MEDIA_NEXT)
        // MEDIA_NEXT defaults to NEXT; reset() drops this override and brings the default back.
        mappings.assign(next, LegacyWheelAction.PAUSE)
        assertEquals(LegacyWheelAction.PAUSE, mappings.resolve(next))
        mappings.reset()
        assertEquals(LegacyWheelAction.NEXT, mappings.resolve(next))
    }

    @Test
    fun systemKeysAndLongPressDefaultsAreNotBound() {
        val volume = LegacyWheelInput(LegacyWheelInput.ANDROID, KeyEvent.KEYCODE_VOLUME_UP)
        assertFalse(LegacyWheelMappings.isAssignable(volume))
        assertNull(mappings.resolve(volume))
        // The third argument marks a long press, which resolves to nothing even for a key that has
        // a default.
        assertNull(mappings.resolve(LegacyWheelInput(LegacyWheelInput.ECARX, KeyEvent.KEYCODE_MEDIA_NEXT, true)))
        // A short MEDIA_PLAY press from the second input source maps to TOGGLE by default.
        assertEquals(LegacyWheelAction.TOGGLE, mappings.resolve(LegacyWheelInput(LegacyWheelInput.ECARX, KeyEvent.KEYCODE_MEDIA_PLAY)))
    }
}
