/*
 * Turns Android touch events into at most two normalized contacts passed to sendTouch, and watches
 * for a quick three-finger downward swipe that calls onSettings. onTouch is the entry point: it
 * resets state on down and cancel, sends one- and two-finger input through forward, and moves the
 * gesture into exclusive mode when three or more fingers appear or the input is unusable. In
 * exclusive mode nothing is forwarded and only trackSwipe runs until the final up. The slots,
 * touching, exclusive and swipe fields persist across calls, and clear resets all of them.
 */
package com.evvelin.xcertplay.legacy

import android.view.MotionEvent
import com.evvelin.xcertplay.airplay.AirPlayContact
import kotlin.math.abs

class LegacyCarPlayTouchHandler(
    density: Float,
    private val sendTouch: (List<AirPlayContact>) -> Unit,
    private val onSettings: () -> Unit
) {
    /**
     * Minimum downward travel for the swipe, in pixels; density 2 gives 128.
     */
    private val threshold = 64f * density
    /**
     * Each slot keeps its contact after the finger lifts, marked not down, until clear empties it
     * or a new finger reuses it.
     */
    private val slots = arrayOfNulls<AirPlayContact>(2)
    /**
     * Throws for zero, negative, NaN or infinite density, or a density so large that threshold
     * overflows to infinity.
     */
    init { require(density.isFinite() && density > 0f && threshold.isFinite()) }
    private var touching = false
    private var exclusive = false
    private var swipe: Swipe? = null

    /**
     * Returns false only for actions outside TOUCH_ACTIONS; every handled action is consumed, even
     * when it is ignored.
     */
    fun onTouch(event: MotionEvent, width: Int, height: Int): Boolean {
        val action = event.actionMasked
        if (action !in TOUCH_ACTIONS) return false
        if (action == MotionEvent.ACTION_CANCEL) { cancel(); return true }
        // Cancelling first releases contacts left down by a gesture that never ended with up or
        // cancel.
        if (action == MotionEvent.ACTION_DOWN) { cancel(); touching = true }
        // Events arriving after a cancel and before the next down are swallowed.
        if (!touching) return true
        // Zero sizes or non-finite coordinates cannot be normalized, so the rest of the gesture is
        // dropped rather than forwarded.
        if (width <= 0 || height <= 0 || !finiteCoordinates(event)) { releaseContacts(); exclusive = true; swipe = null }
        if (exclusive) {
            trackSwipe(event)
            if (action == MotionEvent.ACTION_UP) clear()
            return true
        }
        // Three-or-more finger gestures are not forwarded as multi-touch input.
        // Only two contact slots exist, so suppress forwarding for the entire gesture.
        if (event.pointerCount >= 3) {
            exclusive = true
            releaseContacts()
            // A swipe is armed only when the third finger lands; reaching four fingers, or
            // arriving at three any other way, gives no swipe.
            swipe = if (event.pointerCount == 3 && action == MotionEvent.ACTION_POINTER_DOWN) {
                Swipe(event.eventTime, List(3) { Origin(event.getPointerId(it), event.getX(it), event.getY(it)) })
                    .takeIf { it.fingers.map(Origin::id).toSet().size == 3 }
            } else null
            return true
        }
        forward(event, width, height)
        if (action == MotionEvent.ACTION_UP) clear()
        return true
    }

    /**
     * The finally block clears state even if sendTouch throws.
     */
    fun cancel() {
        try { releaseContacts() } finally { clear() }
    }

    private fun forward(event: MotionEvent, width: Int, height: Int) {
        val action = event.actionMasked
        for (slot in slots.indices) {
            val contact = slots[slot] ?: continue
            // A pointer missing from this event is reported as lifted.
            if (contact.down && event.findPointerIndex(contact.id) < 0) slots[slot] = contact.copy(down = false)
        }
        for (index in 0 until event.pointerCount) {
            val id = event.getPointerId(index)
            // A pointer keeps its existing down slot; a newly landed pointer takes the first slot
            // not down, and other unmatched pointers are ignored.
            val slot = slots.indices.firstOrNull { slots[it]?.id == id && slots[it]?.down == true }
                ?: if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                    slots.indices.firstOrNull { slots[it]?.down != true }
                } else null
            if (slot != null) {
                // On pointer up only the lifting finger is marked up; on up every finger is.
                val down = action != MotionEvent.ACTION_UP && !(action == MotionEvent.ACTION_POINTER_UP && index == event.actionIndex)
                slots[slot] = AirPlayContact(
                    id,
                    (event.getX(index).toDouble() / width).coerceIn(0.0, 1.0),
                    (event.getY(index).toDouble() / height).coerceIn(0.0, 1.0),
                    down
                )
            }
        }
        // Also lifts slots whose pointers were not updated in this event.
        if (action == MotionEvent.ACTION_UP) {
            for (index in slots.indices) {
                slots[index] = slots[index]?.copy(down = false)
            }
        }
        // Lifted contacts are still included in what is sent.
        emit()
    }

    private fun trackSwipe(event: MotionEvent) {
        val gesture = swipe ?: return
        val elapsed = event.eventTime - gesture.startedAt
        // Any change in finger count, or passing 1500 ms, abandons the swipe.
        if (event.pointerCount != 3 || elapsed !in 0L..1500L || event.actionMasked == MotionEvent.ACTION_POINTER_DOWN ||
            event.actionMasked == MotionEvent.ACTION_POINTER_UP || event.actionMasked == MotionEvent.ACTION_UP) {
            swipe = null
            return
        }
        if (event.actionMasked != MotionEvent.ACTION_MOVE) return
        // Every finger must have moved down by at least the threshold, mostly vertically.
        var ready = true
        for (origin in gesture.fingers) {
            val index = event.findPointerIndex(origin.id)
            if (index < 0) { swipe = null; return }
            val dx = event.getX(index) - origin.x
            val dy = event.getY(index) - origin.y
            // With threshold 128 and dx 40, dy must reach at least 128 and at least 60.
            if (dy < threshold || dy < abs(dx) * 1.5f) ready = false
        }
        // Clearing swipe makes onSettings fire only once per gesture.
        if (ready) { swipe = null; onSettings() }
    }

    private fun releaseContacts() {
        // Sends nothing when no contact is down, which avoids repeating lift reports.
        if (slots.any { it?.down == true }) {
            for (slot in slots.indices) slots[slot] = slots[slot]?.copy(down = false)
            emit()
        }
    }

    private fun emit() {
        val contacts = slots.filterNotNull()
        if (contacts.isNotEmpty()) sendTouch(contacts)
    }

    private fun clear() {
        slots.fill(null)
        touching = false
        exclusive = false
        swipe = null
    }

    private fun finiteCoordinates(event: MotionEvent): Boolean =
        (0 until event.pointerCount).all { event.getX(it).isFinite() && event.getY(it).isFinite() }

    private data class Origin(val id: Int, val x: Float, val y: Float)
    private data class Swipe(val startedAt: Long, val fingers: List<Origin>)

    private companion object {
        val TOUCH_ACTIONS = setOf(
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL
        )
    }
}
