/*
 * Keeps the latest now-playing and route-guidance data and sends a new snapshot to the listener
 * whenever the combined value changes. accept routes frames by message id: now-playing data is
 * merged here, and route guidance is handed to the navigation state. clear and pollExpiry also end
 * in publishChanges. The public methods are synchronized, so state updates and listener calls are
 * serialized on this instance.
 */
package com.evvelin.xcertplay.media

import com.evvelin.xcertplay.iap2.body.Iap2BodyReader
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException

/**
 * Assembles iAP2 NowPlaying and RouteGuidance frames into a metadata snapshot.
 */
class CarPlayMetadataState(
    nanoTime: () -> Long = System::nanoTime,
) {
    /**
     * Volatile so it can be set from any thread without the lock; it is invoked while the lock is
     * held.
     */
    @Volatile
    var listener: ((CarPlayMetadataSnapshot) -> Unit)? = null

    private var nowPlaying = CarPlayNowPlaying()
    private val navigation = CarPlayNavigationState(nanoTime)
    /**
     * The last snapshot sent. current returns it without rebuilding, so it reflects only what the
     * last publish saw.
     */
    private var published = CarPlayMetadataSnapshot()

    @Synchronized
    fun accept(frame: Iap2Frame): Boolean {
        try {
            when (frame.messageId) {
                // parseNowPlaying returns before the assignment happens, so a frame that throws
                // leaves the earlier now-playing data in place.
                NOW_PLAYING_UPDATE -> nowPlaying = parseNowPlaying(frame, nowPlaying)
                ROUTE_GUIDANCE_UPDATE, ROUTE_GUIDANCE_MANEUVER_UPDATE -> navigation.accept(frame)
                else -> return false
            }
        } catch (_: Iap2ProtocolException) {
            // Malformed metadata is ignored.
            return false
        }
        publishChanges()
        return true
    }

    @Synchronized
    fun pollExpiry() {
        // Republishes if navigation.current() now differs from what was sent, which reports
        // changes that arrive without a new frame.
        publishChanges()
    }

    @Synchronized
    fun clear() {
        nowPlaying = CarPlayNowPlaying()
        navigation.clear()
        publishChanges()
    }

    @Synchronized
    fun current(): CarPlayMetadataSnapshot = published

    private fun publishChanges() {
        val next = CarPlayMetadataSnapshot(nowPlaying = nowPlaying, navigation = navigation.current())
        // Data class equality suppresses duplicate notifications. published is set before the
        // callback runs, and any exception from the listener is swallowed.
        if (next != published) {
            published = next
            runCatching { listener?.invoke(next) }
        }
    }

    private fun parseNowPlaying(frame: Iap2Frame, previous: CarPlayNowPlaying): CarPlayNowPlaying {
        val body = Iap2BodyReader.of(frame)
        val item = body.optionalGroup(0)
        val playback = body.optionalGroup(1)
        // Each field falls back to its previous value, so a frame carrying only playback field 1
        // (the position) keeps the old title and artist.
        return previous.copy(
            title = item?.optionalString(0x0001) ?: previous.title,
            durationMillis = item?.optionalU32(0x0004) ?: previous.durationMillis,
            album = item?.optionalString(0x0006) ?: previous.album,
            artist = item?.optionalString(0x000C) ?: previous.artist,
            playbackStatus = playback?.optionalU8(0x0000) ?: previous.playbackStatus,
            positionMillis = playback?.optionalU32(0x0001) ?: previous.positionMillis,
            appName = playback?.optionalString(0x0007) ?: previous.appName,
        )
    }

    companion object {
        const val NOW_PLAYING_UPDATE: Int = 0x5001
        const val ROUTE_GUIDANCE_UPDATE: Int = 0x5201
        const val ROUTE_GUIDANCE_MANEUVER_UPDATE: Int = 0x5202
    }
}
