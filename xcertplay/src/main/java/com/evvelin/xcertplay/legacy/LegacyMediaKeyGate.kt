/*
 * Accepts only the first ACTION_DOWN, with repeat count 0, of a key that `mediaAction` maps. It
 * rejects an event equal in key code, down time and event time to the last accepted one, so the
 * same press delivered twice sends one command.
 */
package com.evvelin.xcertplay.legacy

import android.view.KeyEvent

class LegacyMediaKeyGate {
    private var previous: Triple<Int, Long, Long>? = null

    fun accept(event: KeyEvent): Boolean {
        if (
            event.action != KeyEvent.ACTION_DOWN ||
            event.repeatCount != 0 ||
            LegacyMediaControl.mediaAction(event.keyCode) == null
        ) {
            return false
        }
        val identity = Triple(event.keyCode, event.downTime, event.eventTime)
        if (previous == identity) return false
        previous = identity
        return true
    }

    fun clear() {
        previous = null
    }
}
