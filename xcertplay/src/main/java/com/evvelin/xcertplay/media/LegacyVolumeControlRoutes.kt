/*
 * Tracks which owners are currently playing on which channel and derives one volume-control stream
 * from them, with the highest-priority channel winning. It reports that stream, and whether any
 * navigation route exists, through callbacks posted to the main looper. Navigation routes expire
 * after a stretch without PCM, checked by one delayed runnable, and ending a prompt briefly
 * ignores further navigation writes from the same owners. Public methods and the expiry runnable
 * synchronize on this instance, while callbacks run later on the main thread outside the lock.
 */
package com.evvelin.xcertplay.media

import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.Closeable

internal class LegacyVolumeControlRoutes(
    private val changed: (Int) -> Unit,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val navigationActiveChanged: (Boolean) -> Unit = {},
    private val navigationFocusRequired: Boolean = false
) : Closeable {
    // Insertion order matters for ties in publish(): maxByOrNull keeps the first maximum, and
    // replacing an owner's route keeps its original position.
    private val routes = LinkedHashMap<Any, Route>()
    // Owner mapped to the clock time before which its navigation writes are dropped.
    private val navigationCooldown = HashMap<Any, Long>()
    private val main = Handler(Looper.getMainLooper())
    private var current = AudioManager.STREAM_MUSIC
    private var revision = 0L
    private var navigationRevision = 0L
    private var expiryPending = false
    private var closed = false
    private var navigationActive = false
    private var navigationFocusGranted = false
    // A single instance, so removeCallbacks can cancel the pending post.
    private val expireNavigation = Runnable { expireNavigation() }

    @Synchronized
    fun playing(owner: Any, channel: AudioChannel, stream: Int) {
        if (closed) return
        val now = clock()
        // Example: the prompt ends at t=1000, so the owner is suppressed until 1350. A write at
        // 1200 returns, while a write at 1400 clears the entry and creates a new route.
        if (channel == AudioChannel.NAVIGATION) {
            val suppressedUntil = navigationCooldown[owner]
            if (suppressedUntil != null) {
                // Navigation writes are ignored until the post-prompt cooldown has passed.
                if (now < suppressedUntil) return
                navigationCooldown.remove(owner)
            }
        }
        val route = routes[owner]
        // An unchanged route only gets its timestamp refreshed. No publish is needed, and a
        // pending expiry run will see the new lastPcm.
        if (route?.channel == channel && route.stream == stream) {
            route.lastPcm = now
            return
        }
        routes[owner] = Route(channel, stream, now)
        publish()
        scheduleExpiry()
    }

    @Synchronized
    fun remove(owner: Any) {
        navigationCooldown.remove(owner)
        if (routes.remove(owner) != null) publish()
        // The expiry post is only needed while some navigation route exists.
        if (routes.values.none { it.channel == AudioChannel.NAVIGATION }) cancelExpiry()
    }

    @Synchronized
    fun setNavigationFocusGranted(granted: Boolean) {
        // Unchanged focus skips a needless publish.
        if (closed || navigationFocusGranted == granted) return
        navigationFocusGranted = granted
        publish()
    }

    // Drops every navigation route and briefly ignores further writes from its owners.
    @Synchronized
    fun endNavigationPrompt() {
        if (closed) return
        val suppressedUntil = clock() + NAVIGATION_COOLDOWN_MILLIS
        routes.forEach { (owner, route) ->
            if (route.channel == AudioChannel.NAVIGATION) navigationCooldown[owner] = suppressedUntil
        }
        // Cooldowns are recorded before the routes are removed, because the owners are read from
        // the routes.
        routes.entries.removeAll { it.value.channel == AudioChannel.NAVIGATION }
        cancelExpiry()
        publish()
    }

    private fun scheduleExpiry() {
        // At most one post is pending. The delay targets the earliest navigation deadline, for
        // example lastPcm 1000 at now 1500 gives 1900 - 1500 = 400 ms, and it is never below 1 ms.
        if (expiryPending || closed) return
        val firstExpiry = routes.values.filter { it.channel == AudioChannel.NAVIGATION }
            .minOfOrNull { it.lastPcm + NAVIGATION_IDLE_MILLIS } ?: return
        expiryPending = true
        main.postDelayed(expireNavigation, (firstExpiry - clock()).coerceAtLeast(1L))
    }

    @Synchronized
    private fun expireNavigation() {
        expiryPending = false
        if (closed) return
        val now = clock()
        // Routes refreshed since scheduling survive. For example, lastPcm moved to 1600 and a run
        // at 1900 sees only 300 ms idle, so the route is kept and is re-armed for 2500.
        routes.entries.removeAll {
            it.value.channel == AudioChannel.NAVIGATION &&
                now - it.value.lastPcm >= NAVIGATION_IDLE_MILLIS
        }
        publish()
        scheduleExpiry()
    }

    private fun cancelExpiry() {
        main.removeCallbacks(expireNavigation)
        expiryPending = false
    }

    private fun publish() {
        val hasNavigation = routes.values.any { it.channel == AudioChannel.NAVIGATION }
        if (hasNavigation != navigationActive) {
            navigationActive = hasNavigation
            val expected = ++navigationRevision
            // Each post captures a revision, and an older post that finds a newer revision does
            // nothing, so the callback ends on the latest state. runCatching swallows callback
            // exceptions.
            main.post {
                val stillCurrent = synchronized(this) { expected == navigationRevision }
                if (stillCurrent) runCatching { navigationActiveChanged(hasNavigation) }
            }
        }
        // Priority is PHONE over ASSISTANT over NAVIGATION over MEDIA. With no eligible routes,
        // STREAM_MUSIC is used.
        val next = routes.values
            // When focus is required, navigation routes only steer the volume
            // stream once navigation focus has been granted.
            .filterNot { navigationFocusRequired && !navigationFocusGranted && it.channel == AudioChannel.NAVIGATION }
            .maxByOrNull {
                when (it.channel) {
                    AudioChannel.PHONE -> 4
                    AudioChannel.ASSISTANT -> 3
                    AudioChannel.NAVIGATION -> 2
                    AudioChannel.MEDIA -> 1
                }
            }?.stream ?: AudioManager.STREAM_MUSIC
        // A post is made only when the chosen stream actually changes.
        if (next == current) return
        current = next
        val expected = ++revision
        main.post {
            val stillCurrent = synchronized(this) { expected == revision }
            if (stillCurrent) runCatching { changed(next) }
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        // Setting closed before publish() makes every later call a no-op, while this final publish
        // still notifies listeners that navigation is inactive and that STREAM_MUSIC is the stream
        // if it differs.
        closed = true
        routes.clear()
        navigationCooldown.clear()
        cancelExpiry()
        publish()
    }

    // lastPcm is updated in place by playing() to extend a route's lifetime.
    private class Route(val channel: AudioChannel, val stream: Int, var lastPcm: Long)

    private companion object {
        // How long a navigation route stays without new PCM before it expires.
        const val NAVIGATION_IDLE_MILLIS = 900L
        // How long navigation writes are ignored after a prompt has ended.
        const val NAVIGATION_COOLDOWN_MILLIS = 350L
    }
}
