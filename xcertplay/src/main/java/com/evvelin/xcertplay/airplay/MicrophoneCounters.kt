package com.evvelin.xcertplay.airplay

import java.security.SecureRandom

/**
 * RTP state of one microphone uplink: sequence (16 bits), timestamp (32 bits), the stream's SSRC
 * and the packet nonce.
 */
class MicrophoneCounters {
    var sequence: Int = 0
    var timestamp: Long = 0L
    val ssrc: Int = SecureRandom().nextInt()
    var nonce: Long = 0L
}
