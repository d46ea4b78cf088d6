/*
 * Abstracts a nanosecond time source behind one method so callers can substitute it.
 */
package com.evvelin.xcertplay.media

internal fun interface LegacyRenderClock {
    fun nanoTime(): Long
}
