/*
 * Declares the callbacks a media backend implements for an AirPlaySession. Every method has a
 * default body that does nothing or returns null, so an implementation overrides only the events
 * it handles.
 */
package com.evvelin.xcertplay.airplay

import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import java.io.IOException

interface AirPlayMediaHandler {
    /**
     * The default ignores the handler it is given and never stores it.
     */
    fun setIapTunnelHandler(handler: (BlockingDuplexByteStream) -> Boolean) {
    }

    fun onSetupResponseSent(session: AirPlaySession) {
    }

    /**
     * The same signatures may throw IOException, although the defaults never do.
     */
    @Throws(IOException::class)
    fun onAudio(session: AirPlaySession, type: Int, stream: Map<String, Any?>): Map<String, Any?>? = null

    @Throws(IOException::class)
    fun onScreen(session: AirPlaySession, type: Int, stream: Map<String, Any?>): Int? = null

    fun onFeedback(session: AirPlaySession): Map<String, Any?>? = null

    @Throws(IOException::class)
    fun onDataStream(session: AirPlaySession, stream: Map<String, Any?>): Map<String, Any?>? = null

    @Throws(IOException::class)
    fun onTeardown(session: AirPlaySession, type: Int) {
    }

    @Throws(IOException::class)
    fun onSessionClosed(session: AirPlaySession) {
    }
}
