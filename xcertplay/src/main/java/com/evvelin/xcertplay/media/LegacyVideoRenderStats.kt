/*
 * Counts render-path events (frames queued to the codec, released with or without rendering,
 * dropped) and tracks the longest queue age and vendor call, then emits a one-line summary through
 * the report callback. Event methods update the counters under the instance lock, while
 * reportIfDue is polled and, once five seconds have passed, builds the message and resets the
 * counters under that same lock. The callback runs outside the lock.
 */
package com.evvelin.xcertplay.media

internal class LegacyVideoRenderStats(
    private val report: (String) -> Unit,
    private val clock: LegacyRenderClock = LegacyRenderClock { System.nanoTime() }
) {
    private var windowStart = clock.nanoTime()
    private var queuedToCodec = 0L
    private var releasedToSurface = 0L
    private var releasedWithoutSurface = 0L
    private var dropped = 0L
    private var queueAgeMaxNs = 0L
    // Meaningful only while vendorCallActive is true.
    private var vendorCallStartNs = 0L
    private var vendorCallMaxNs = 0L
    private var vendorCallActive = false

    @Synchronized fun queued() { queuedToCodec++ }
    @Synchronized fun released(render: Boolean) { if (render) releasedToSurface++ else releasedWithoutSurface++ }
    @Synchronized fun dropped() { dropped++ }
    @Synchronized fun queueAge(ageNs: Long) { queueAgeMaxNs = maxOf(queueAgeMaxNs, ageNs) }
    @Synchronized fun vendorCallStarted() { vendorCallStartNs = clock.nanoTime(); vendorCallActive = true }
    @Synchronized fun vendorCallFinished() {
        // A finish with no matching start is ignored instead of measuring from a stale timestamp.
        if (vendorCallActive) vendorCallMaxNs = maxOf(vendorCallMaxNs, clock.nanoTime() - vendorCallStartNs)
        vendorCallActive = false
    }

    fun reportIfDue() {
        val message = synchronized(this) {
            val now = clock.nanoTime()
            // Report at most once per five-second window.
            if (now - windowStart < 5_000_000_000L) return
            // A vendor call still in progress counts with its elapsed time so far.
            val activeMaxNs = if (vendorCallActive) (now - vendorCallStartNs).coerceAtLeast(0L) else 0L
            // Nanoseconds are truncated to milliseconds, so 2_999_999 ns reports as 2.
            val result = "render queuedToCodec=$queuedToCodec releasedToSurface=$releasedToSurface releasedWithoutSurface=$releasedWithoutSurface dropped=$dropped queueAgeMaxMs=${queueAgeMaxNs / 1_000_000} vendorCallMaxMs=${maxOf(vendorCallMaxNs, activeMaxNs) / 1_000_000} vendorCallActive=$vendorCallActive"
            windowStart = now
            queuedToCodec = 0
            releasedToSurface = 0
            releasedWithoutSurface = 0
            dropped = 0
            queueAgeMaxNs = 0
            // The vendor call start and active flag are kept, so a call spanning windows is still
            // timed from its real start.
            vendorCallMaxNs = 0
            result
        }
        // Failures of the report callback are ignored.
        runCatching { report(message) }
    }
}
