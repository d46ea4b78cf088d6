package com.evvelin.xcertplay.media

/**
 * AUTOMOTIVE_BUS gives each kind of audio its own channel. MOBILE_COMPATIBLE plays everything but
 * calls as media, the way a phone does.
 */
enum class AudioChannelMappingMode { AUTOMOTIVE_BUS, MOBILE_COMPATIBLE }
