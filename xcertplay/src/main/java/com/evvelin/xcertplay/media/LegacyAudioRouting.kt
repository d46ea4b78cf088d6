/*
 * Picks and builds an output route for an AudioChannel. candidates() returns a preferred route
 * plus a plain music-stream fallback. createTrack() turns one route into a streaming 16-bit PCM
 * AudioTrack, and volumeControlStream() gives the stream type that volume keys should follow for
 * that route. A route either names a legacy stream type or, from API 21, uses attributes that
 * carry NAVIGATION_USAGE.
 */
package com.evvelin.xcertplay.media

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import androidx.annotation.RequiresApi

internal object LegacyAudioRouting {
    private const val NAVIGATION_USAGE = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE

    enum class Kind { LEGACY_STREAM, NAVIGATION_ATTRIBUTES }

    /**
     * legacyStreamType is set only for LEGACY_STREAM and usage only for NAVIGATION_ATTRIBUTES; the
     * other field is null.
     */
    data class Route(
        val kind: Kind,
        val legacyStreamType: Int?,
        val usage: Int?
    )

    fun candidates(
        channel: AudioChannel,
        streamOverride: Int = 0,
        sdk: Int = Build.VERSION.SDK_INT,
        manufacturer: String = Build.MANUFACTURER,
        model: String = Build.MODEL
    ): List<Route> {
        fun stream(type: Int) = Route(Kind.LEGACY_STREAM, type, null)
        val primary = when (channel) {
            // An override is used only within 1..10. Zero, negative or larger values fall back to
            // the channel's default stream.
            AudioChannel.MEDIA -> stream(streamOverride.takeIf { it in 1..10 } ?: AudioManager.STREAM_MUSIC)
            AudioChannel.NAVIGATION -> when {
                sdk >= Build.VERSION_CODES.LOLLIPOP -> Route(Kind.NAVIGATION_ATTRIBUTES, null, NAVIGATION_USAGE)
                // On API 19, one device matched by manufacturer and model gets the same constant
                // passed as a legacy stream type; every other pre-21 device uses STREAM_MUSIC.
                sdk == Build.VERSION_CODES.KITKAT && manufacturer.equals("Freescale", true) && model.equals("CS11", true) ->
                    stream(NAVIGATION_USAGE)
                else -> stream(AudioManager.STREAM_MUSIC)
            }
            AudioChannel.PHONE -> stream(streamOverride.takeIf { it in 1..10 } ?: AudioManager.STREAM_VOICE_CALL)
            AudioChannel.ASSISTANT -> stream(streamOverride.takeIf { it in 1..10 } ?: AudioManager.STREAM_MUSIC)
        }
        /**
         * Data-class equality drops a duplicate fallback. For MEDIA with no override, the primary
         * already equals stream(STREAM_MUSIC), so the list has one element.
         */
        return listOf(primary, stream(AudioManager.STREAM_MUSIC)).distinct()
    }

    fun createTrack(route: Route, rate: Int, channelMask: Int, capacity: Int): AudioTrack =
        when (route.kind) {
            // Routes from candidates() of this kind always carry a stream type; checkNotNull
            // throws IllegalStateException for a hand-built route without one.
            Kind.LEGACY_STREAM -> AudioTrack(checkNotNull(route.legacyStreamType), rate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, capacity, AudioTrack.MODE_STREAM)
            Kind.NAVIGATION_ATTRIBUTES -> {
                check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { "Navigation attributes require API 21" }
                NavigationApi21.createTrack(rate, channelMask, capacity)
            }
        }

    fun volumeControlStream(route: Route): Int = when (route.kind) {
        Kind.LEGACY_STREAM -> checkNotNull(route.legacyStreamType)
        // Attribute-based tracks have no fixed stream, so volume keys are left to the system
        // default.
        Kind.NAVIGATION_ATTRIBUTES -> AudioManager.USE_DEFAULT_STREAM_TYPE
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private object NavigationApi21 {
        fun createTrack(rate: Int, channelMask: Int, capacity: Int): AudioTrack {
            val attributes = AudioAttributes.Builder()
                .setUsage(NAVIGATION_USAGE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val format = AudioFormat.Builder()
                .setSampleRate(rate)
                .setChannelMask(channelMask)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()
            // A new audio session id is generated for each track.
            return AudioTrack(attributes, format, capacity, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
        }
    }
}
