package com.evvelin.xcertplay.media

/** Chosen from AndroidMediaSink's advancedAudioChannelMapping; both modes map streams alike. */
enum class AudioChannelMappingMode { AUTOMOTIVE_BUS, MOBILE_COMPATIBLE }
