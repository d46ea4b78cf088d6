// Stand-in for the CarPlay protocol core's AirPlay session: the real one needs an iPhone and Apple's authentication material, which cannot be had here, and no served package does its work.
package com.evvelin.xcertplay.airplay

/**
 * One AirPlay control session with the stand-in phone; the service compares sessions by identity.
 * It opens once and ends once; an end before the open keeps it from opening.
 */
class AirPlaySession(
    private val listener: AirPlaySessionListener,
    private val mediaHandler: AirPlayMediaHandler,
) {
    private var ended = false

    @Volatile
    var active = false
        private set

    // The phone has connected: the session is announced and the main screen (110) set up.
    fun open() {
        synchronized(this) {
            if (ended || active) return
            active = true
        }
        listener.onDeviceInfo(this, AirPlayDeviceInfo())
        listener.onSessionActive(this)
        mediaHandler.onScreen(this, 110, emptyMap())
    }

    /** Keyframe requests the car sent the phone. */
    @Volatile
    var keyframeRequests = 0
        private set

    fun requestKeyframe() {
        synchronized(this) { if (active) keyframeRequests++ }
    }

    fun videoFrameRendered() {
        if (active) listener.onVideoFrameRendered(this)
    }

    fun requestHostUi() {
        if (active) listener.onHostUiRequested(this)
    }

    // Stops the streams on the media handler, then tells the listener. True only for the first end
    // of an open session.
    fun end(): Boolean {
        synchronized(this) {
            if (ended) return false
            ended = true
            if (!active) return false
            active = false
        }
        runCatching { mediaHandler.onSessionClosed(this) }
        listener.onSessionEnded(this)
        return true
    }
}
