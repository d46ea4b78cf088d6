package com.evvelin.xcertplay.airplay

/**
 * One audio stream of a session: its AirPlay stream type (100, 101 or 102) and stream id.
 */
data class AudioStreamId(val type: Int, val streamId: Long)
