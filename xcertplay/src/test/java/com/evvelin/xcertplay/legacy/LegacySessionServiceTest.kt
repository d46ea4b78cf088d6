/*
 * Checks two paths into the legacy session service under Robolectric: a boot broadcast that starts
 * it only when the autoConnect preference is true, and a wired phone's now-playing frame that must
 * end up on the Android MediaSession. SystemMediaSession replaces the two MediaSession setters
 * with writes to static fields. The tests clear those fields, drive the phone through CarHost and
 * then read the fields back.
 */
package com.evvelin.xcertplay.legacy

import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSession

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LegacySessionServiceTest.SystemMediaSession::class])
class LegacySessionServiceTest {
    /** The system's side of a media session: what the app last published on it. */
    @Implements(MediaSession::class)
    class SystemMediaSession : ShadowMediaSession() {
        @Implementation
        protected fun setMetadata(metadata: MediaMetadata?) {
            // Only the last published value is kept, so the now-playing test waits until it holds
            // the expected title.
            published = metadata
        }

        @Implementation
        protected fun setPlaybackState(state: PlaybackState?) {
            playback = state
        }

        companion object {
            /**
             * Volatile because the conditions passed to host.until read these while another thread
             * may write them; as companion fields they also outlive a single test.
             */
            @Volatile var published: MediaMetadata? = null
            @Volatile var playback: PlaybackState? = null
        }
    }

    private val host = CarHost()

    @After
    fun tearDown() {
        host.close()
    }

    @Test
    fun theBootReceiverStartsTheServiceOnlyWithAutomaticConnectionOn() {
        host.settings.edit().putBoolean("autoConnect", false).commit()
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.idle()
        // No start intent may be recorded while the preference is false.
        assertEquals(listOf<Intent>(), host.started)
        host.settings.edit().putBoolean("autoConnect", true).commit()
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.until("the service preparing the connection") { host.service.waitingAutomatically }
        // single() fails unless exactly one start intent exists, so the earlier broadcast must
        // have added none.
        assertEquals(LegacySessionService.ACTION_PREPARE, host.started.single().action)
    }

    /**
     * A four-byte big-endian header holds the total length including the header, then the id.
     * Because shr binds looser than +, the high byte is (size + 4) shr 8; "Song" plus its zero
     * byte gives length 9 and the header bytes 0, 9, 0, 1.
     */
    private fun param(id: Int, vararg payload: Byte) =
        byteArrayOf((payload.size + 4 shr 8).toByte(), (payload.size + 4).toByte(), (id shr 8).toByte(), id.toByte()) + payload

    /**
     * Big-endian; 200_000 becomes 00 03 0D 40.
     */
    private fun u32(value: Int) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())

    @Test
    fun aNowPlayingFrameFromThePhoneReachesTheSystemMediaSession() {
        SystemMediaSession.published = null
        SystemMediaSession.playback = null
        val phone = host.connectWired()
        host.firstFrame(phone)
        // Title, artist and duration, then playing at 5 s.
        val item = param(0x0001, *"Song".toByteArray(), 0) + param(0x000C, *"Singer".toByteArray(), 0) + param(0x0004, *u32(200_000))
        phone.phoneSendsIap2(Iap2Frame(0x5001, param(0, *item) + param(1, *(param(0x0000, 1) + param(0x0001, *u32(5_000))))))
        host.until("the now playing at the system") { SystemMediaSession.published?.getString(MediaMetadata.METADATA_KEY_TITLE) == "Song" }
        val metadata = SystemMediaSession.published!!
        assertEquals(listOf("Singer", 200_000L), listOf(metadata.getString(MediaMetadata.METADATA_KEY_ARTIST), metadata.getLong(MediaMetadata.METADATA_KEY_DURATION)))
        host.until("playing at the system") { SystemMediaSession.playback?.state == PlaybackState.STATE_PLAYING }
        assertEquals(5_000L, SystemMediaSession.playback!!.position)
    }
}
