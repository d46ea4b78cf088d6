/*
 * Turns Android key events and other wheel inputs into mapped actions, running each at most once
 * per physical press. handleAndroid dedupes presses by key code, device and downTime. It sends
 * short-only keys at once on the first down. Keys that also have a long-press mapping go through
 * LegacyWheelKeyTracker on down, repeat and up. dispatch resolves the mapping, drops the same
 * action if it arrives from another source within 150 ms, then calls execute and logs the result.
 * Every public method is synchronized, and after close every entry point returns false.
 */
package com.evvelin.xcertplay.legacy

import android.view.KeyEvent
import java.io.Closeable

class LegacyWheelDispatcher(
    private val mappings: LegacyWheelMappings,
    private val execute: (LegacyWheelAction) -> Boolean,
    private val diagnostic: (String) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis
) : Closeable {
    private val tracker = LegacyWheelKeyTracker()
    // Holds the open presses. The downTime in an entry tells the current press apart from an old
    // entry left by an earlier one.
    private val pressed = LinkedHashMap<Key, Press>()
    // Kept in insertion order so the oldest down is evicted first once 64 are held.
    private val recentDowns = LinkedHashSet<Down>()
    private val pendingEchoes = mutableListOf<PendingEcho>()
    private var lastInputTimeMs: Long? = null
    private var closed = false

    @Synchronized
    fun handleAndroid(event: KeyEvent): Boolean {
        if (closed || (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP)) {
            return false
        }
        val source = LegacyWheelInput("ANDROID", event.keyCode)
        if (!LegacyWheelMappings.isAssignable(source)) return false

        val key = Key(event.keyCode, event.deviceId)
        // An entry with a different downTime belongs to an earlier press and is treated as absent.
        val previous = pressed[key]?.takeIf { it.downTime == event.downTime }
        val shortMapped = mappings.resolve(source) != null
        // If the key has a long-press mapping, the short action cannot fire on down, so the
        // tracker decides from the timing.
        val needsLong = mappings.assigned(source.copy(longPress = true)) != null
        val mapped = shortMapped || needsLong

        // A canceled event still reaches the tracker so it can drop its state, but it never
        // dispatches.
        if (event.isCanceled) {
            if (previous != null) pressed.remove(key)
            tracker.onKeyEvent("ANDROID", event, needsLong)
            return previous != null || mapped
        }

        if (event.action == KeyEvent.ACTION_UP) {
            if (previous != null) {
                pressed.remove(key)
                // Short-only presses already fired on down, so their up only clears the entry.
                if (previous.distinguishLong) {
                    tracker.onKeyEvent("ANDROID", event, true)?.let(::dispatch)
                }
            }
            return previous != null || mapped
        }

        if (event.repeatCount != 0) {
            if (previous?.distinguishLong == true) {
                tracker.onKeyEvent("ANDROID", event, true)?.let(::dispatch)
            }
            return previous != null || mapped
        }

        val down = Down(key, event.downTime)
        // A repeated down for the same press is consumed without being dispatched again.
        if (previous != null || down in recentDowns) return true
        if (!mapped) return false

        if (recentDowns.size >= MAX_RECENT_DOWNS) {
            recentDowns.remove(recentDowns.first())
        }
        recentDowns += down
        // A new key beyond 32 held keys clears all press and tracker state at once.
        if (key !in pressed && pressed.size >= MAX_PRESSED_KEYS) {
            pressed.clear()
            tracker.clear()
        }
        pressed[key] = Press(event.downTime, needsLong)

        if (needsLong) {
            tracker.onKeyEvent("ANDROID", event, true)?.let(::dispatch)
        } else {
            dispatch(source)
        }
        return true
    }

    @Synchronized
    fun handleInput(input: LegacyWheelInput): Boolean {
        return if (closed) false else dispatch(input)
    }

    @Synchronized
    fun resetPendingInputs() {
        pressed.clear()
        recentDowns.clear()
        tracker.clear()
        pendingEchoes.clear()
        lastInputTimeMs = null
    }

    @Synchronized
    override fun close() {
        closed = true
        resetPendingInputs()
    }

    private fun dispatch(input: LegacyWheelInput): Boolean {
        if (closed) return false
        val action = mappings.resolve(input) ?: return false
        // An echo counts as handled, so true is returned without calling execute.
        if (isCrossSourceEcho(input.source, action)) return true
        val sent = try {
            execute(action)
        } catch (_: Exception) {
            false
        }
        // Logging errors are swallowed, so they cannot change the result.
        try {
            diagnostic(
                "方向盘映射 source=" + input.source +
                    " key=" + input.keyCode +
                    " long=" + input.longPress +
                    " action=" + action.name +
                    " sent=" + sent
            )
        } catch (_: Throwable) {
        }
        // Returns true whenever a mapping exists, even if execute returned false or threw.
        return true
    }

    // True when the same action arrived from a different source within the echo window.
    private fun isCrossSourceEcho(source: String, action: LegacyWheelAction): Boolean {
        val now = clock()
        val last = lastInputTimeMs
        // If the clock moved backwards, the stored times no longer compare, so all pending echoes
        // are dropped.
        if (last != null && now < last) pendingEchoes.clear()
        lastInputTimeMs = now
        // With entries at 1000 and 1100, an input at 1200 keeps only the 1100 entry, because 200
        // exceeds 150.
        pendingEchoes.removeAll { now - it.timeMs > CROSS_SOURCE_WINDOW_MS }
        // A match is consumed, so an earlier input suppresses at most one echo, and a third
        // arrival executes again.
        val index = pendingEchoes.indexOfFirst { it.source != source && it.action == action }
        if (index >= 0) {
            pendingEchoes.removeAt(index)
            return true
        }
        if (pendingEchoes.size >= MAX_PENDING_ECHOES) pendingEchoes.removeAt(0)
        pendingEchoes += PendingEcho(source, action, now)
        return false
    }

    private data class Key(val keyCode: Int, val deviceId: Int)
    private data class Down(val key: Key, val downTime: Long)
    private data class Press(val downTime: Long, val distinguishLong: Boolean)
    private data class PendingEcho(val source: String, val action: LegacyWheelAction, val timeMs: Long)

    companion object {
        private const val CROSS_SOURCE_WINDOW_MS = 150L
        private const val MAX_RECENT_DOWNS = 64
        private const val MAX_PRESSED_KEYS = 32
        private const val MAX_PENDING_ECHOES = 64
    }
}
