package com.evvelin.xcertplay.media

/**
 * Now-playing fields from iAP2 NowPlayingUpdate; null means the phone has not sent the field.
 */
data class CarPlayNowPlaying(
    val title: String? = null,
    val durationMillis: Long? = null,
    val album: String? = null,
    val artist: String? = null,
    val playbackStatus: Int? = null,
    val positionMillis: Long? = null,
    val appName: String? = null,
) {
    // iAP2 PlaybackStatus: 0 stopped, 1 playing, 2 paused, 3 seeking forward, 4 seeking backward.
    val playing: Boolean get() = playbackStatus == 1
}
