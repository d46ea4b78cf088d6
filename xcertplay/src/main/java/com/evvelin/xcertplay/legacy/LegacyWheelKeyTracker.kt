/*
 * Turns a stream of Android key events into at most one short or long wheel input per physical
 * press. Presses are tracked per source, key code and device id, and matched by their down time. A
 * long input fires once, on a down event, when the press was registered with long capture and the
 * key repeats, is flagged long, or exceeds the threshold. The up event then yields a short input
 * unless the long one was already sent. Calls are synchronized on the tracker, so one instance can
 * serve several event sources.
 */
package com.evvelin.xcertplay.legacy

import android.view.KeyEvent

class LegacyWheelKeyTracker(
    private val longPressThresholdMs: Long = 500L
) {
    /**
     * Insertion order lets the eviction below drop the oldest tracked key first.
     */
    private val pressed = LinkedHashMap<Key, Press>()

    init {
        require(longPressThresholdMs > 0L)
    }

    fun onKeyEvent(
        source: String,
        event: KeyEvent,
        longPressMapped: Boolean = false
    ): LegacyWheelInput? = synchronized(this) {
        val shortInput = LegacyWheelInput(source, event.keyCode, longPress = false)
        if (!LegacyWheelMappings.isAssignable(shortInput)) return null
        val key = Key(source, event.keyCode, event.deviceId)

        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            val previous = pressed[key]
            // A different downTime for a known key means a new press replaced a stale one, for
            // example after a lost up event; repeated downs of the same press keep the existing
            // Press and its longSent flag.
            if (previous == null || previous.downTime != event.downTime) {
                // Evict the oldest tracked press so the map stays bounded.
                if (!pressed.containsKey(key) && pressed.size >= MAX_TRACKED_KEYS) {
                    pressed.remove(pressed.keys.first())
                }
                pressed[key] = Press(event.downTime, longPressMapped)
            }
        }

        // Events for keys never seen going down, or for an earlier press of the same key, produce
        // nothing.
        val press = pressed[key] ?: return null
        if (press.downTime != event.downTime) return null
        if (event.isCanceled) {
            pressed.remove(key)
            return null
        }

        // With the 500 ms default, a down at 1000 and an event at 1600 give 600 ≥ 500, so the
        // threshold is reached; an eventTime before downTime never counts.
        val elapsedReached = event.eventTime >= press.downTime &&
            event.eventTime - press.downTime >= longPressThresholdMs
        val androidLongPress = press.captureLong && !press.longSent && (
            event.repeatCount > 0 || event.isLongPress || elapsedReached
            )
        return when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                if (androidLongPress) {
                    press.longSent = true
                    shortInput.copy(longPress = true)
                } else null
            }

            KeyEvent.ACTION_UP -> {
                pressed.remove(key)
                when {
                    // A long input already sent on a down means the release emits nothing, while a
                    // press held past the threshold without any repeating down is reported as long
                    // on release.
                    press.longSent -> null
                    androidLongPress -> shortInput.copy(longPress = true)
                    else -> shortInput
                }
            }

            else -> null
        }
    }

    fun clear() = synchronized(this) { pressed.clear() }

    private data class Key(
        val source: String,
        val keyCode: Int,
        val deviceId: Int
    )

    private data class Press(
        val downTime: Long,
        val captureLong: Boolean,
        var longSent: Boolean = false
    )

    companion object {
        private const val MAX_TRACKED_KEYS = 32
    }
}
