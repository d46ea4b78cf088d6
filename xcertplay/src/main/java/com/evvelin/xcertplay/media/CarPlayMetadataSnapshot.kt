package com.evvelin.xcertplay.media

/**
 * Stable snapshot of now-playing and navigation metadata.
 */
data class CarPlayMetadataSnapshot(
    val nowPlaying: CarPlayNowPlaying = CarPlayNowPlaying(),
    val navigation: CarPlayNavigation = CarPlayNavigation(),
)
