package com.evvelin.xcertplay.media

/**
 * The output channel of an audio stream. Routing, focus priority, volume-key priority and user
 * volume are chosen by it, and the `when`s over it have no else branch, so there are exactly four.
 */
enum class AudioChannel { MEDIA, NAVIGATION, PHONE, ASSISTANT }
