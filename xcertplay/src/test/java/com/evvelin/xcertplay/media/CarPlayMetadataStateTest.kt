/*
 * Checks how CarPlayMetadataState turns received iAP2 frames into now-playing and route-guidance
 * snapshots. The helpers build frame payloads by hand, and the tests feed them through accept. For
 * now-playing, fields from separate frames merge, malformed frames change nothing, and the
 * listener fires only on accepted frames. For guidance, an injected nanosecond clock drives
 * pollExpiry, so the stale and empty-list timeouts can be crossed exactly.
 */
package com.evvelin.xcertplay.media

import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CarPlayMetadataStateTest {
    /**
     * Builds one parameter as a big-endian 2-byte length, a 2-byte id, then the payload; the
     * length counts the 4 header bytes, so text("Song") (5 bytes) gives length 9.
     */
    private fun param(id: Int, payload: ByteArray): ByteArray {
        val length = payload.size + 4
        return byteArrayOf((length shr 8).toByte(), length.toByte(), (id shr 8).toByte(), id.toByte()) + payload
    }

    /**
     * Appends a zero terminator after the string bytes.
     */
    private fun text(value: String) = value.toByteArray() + 0
    private fun u8(value: Int) = byteArrayOf(value.toByte())
    private fun u16(vararg values: Int) = values.fold(ByteArray(0)) { all, v -> all + byteArrayOf((v shr 8).toByte(), v.toByte()) }
    /**
     * Splits into two 16-bit halves, so 200_000 (0x00030D40) becomes u16(3, 0x0D40).
     */
    private fun u32(value: Long) = u16((value shr 16).toInt(), value.toInt())
    private fun frame(messageId: Int, vararg params: ByteArray) = Iap2Frame(messageId, params.fold(ByteArray(0)) { all, p -> all + p })

    @Test
    fun nowPlayingFieldsMergeAcrossFramesAndMalformedFramesChangeNothing() {
        val state = CarPlayMetadataState()
        val published = mutableListOf<CarPlayMetadataSnapshot>()
        state.listener = { published += it }
        val item = param(0x0001, text("Song")) + param(0x0004, u32(200_000)) + param(0x000C, text("Artist"))
        val playback = param(0x0000, u8(1)) + param(0x0001, u32(5_000)) + param(0x0007, text("Music"))
        // Parameters nest: group 0 carries the item fields and group 1 the playback fields, each
        // as inner length-prefixed parameters.
        assertTrue(state.accept(frame(0x5001, param(0, item), param(1, playback))))
        assertEquals(
            CarPlayNowPlaying("Song", 200_000L, null, "Artist", 1, 5_000L, "Music"),
            state.current().nowPlaying,
        )
        assertTrue(state.current().nowPlaying.playing)

        // A frame with only the paused status keeps the rest.
        assertTrue(state.accept(frame(0x5001, param(1, param(0x0000, u8(2))))))
        assertEquals("Song", state.current().nowPlaying.title)
        assertFalse(state.current().nowPlaying.playing)
        // A status of the wrong width is malformed and ignored, as is an unknown message.
        assertFalse(state.accept(frame(0x5001, param(1, param(0x0000, u16(1))))))
        assertFalse(state.accept(frame(0x4E09)))
        assertFalse(state.current().nowPlaying.playing)
        // Only the two accepted frames reached the listener; the rejected ones published nothing.
        assertEquals(2, published.size)

        state.clear()
        assertEquals(CarPlayNowPlaying(), state.current().nowPlaying)
    }

    @Test
    fun routeGuidanceShowsTheActiveManeuverAndExpires() {
        var now = 0L
        // The lambda is the clock, read in nanoseconds.
        val state = CarPlayMetadataState { now }
        state.accept(
            frame(
                0x5201, param(1, u8(1)), param(3, text("Main St")), param(10, u32(120)), param(13, u16(0)),
            ),
        )
        // Guidance waits for the maneuver frame of the active index.
        assertFalse(state.current().navigation.active)
        // Parameter 1 is index 0, matching the maneuver list sent above, so guidance becomes
        // active.
        state.accept(frame(0x5202, param(1, u16(0)), param(3, u8(11)), param(4, text("Oak Ave"))))
        val shown = state.current().navigation
        assertTrue(shown.active)
        assertEquals(11, shown.appleType)
        assertEquals("Oak Ave", shown.road)
        assertEquals("Main St", shown.currentRoad)
        assertEquals(120, shown.distanceMeters)

        // Without a route update for 30 s the guidance is stale.
        now += 30_000_000_000L
        state.pollExpiry()
        assertFalse(state.current().navigation.active)

        // An empty maneuver list hides guidance only once it has lasted 3 s.
        state.accept(frame(0x5201, param(13, ByteArray(0))))
        assertTrue(state.current().navigation.active)
        // One nanosecond short of 3 s keeps guidance shown; the next nanosecond reaches 3 s and
        // hides it.
        now += 2_999_999_999L
        state.pollExpiry()
        assertTrue(state.current().navigation.active)
        now += 1
        state.pollExpiry()
        assertFalse(state.current().navigation.active)

        // No route at all clears everything but the state.
        state.accept(frame(0x5201, param(1, u8(0))))
        assertEquals(CarPlayNavigation(routeState = 0), state.current().navigation)
    }
}
