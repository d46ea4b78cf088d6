package com.evvelin.xcertplay.network

import java.io.Closeable
import java.io.IOException

/**
 * Starts and owns a wireless hotspot; closing the manager tears it down.
 */
interface WirelessHotspotManager : Closeable {
    /** Starts the hotspot and waits up to [timeoutMillis] for its connection information. */
    @Throws(IOException::class, InterruptedException::class)
    fun start(timeoutMillis: Long): WirelessHotspotInfo

    /** Called once CarPlay has been confirmed over the hotspot; does nothing by default. */
    fun onCarPlayConfirmed() = Unit
}
