package com.evvelin.xcertplay.transport

import java.io.Closeable

/**
 * Ethernet frames over the iPhone's USB CDC-NCM function.
 */
interface NcmUsbBridge : Closeable {
    /** The MAC address the head unit uses on the link (the function's iMACAddress); null if unread. */
    val hostMac: ByteArray?

    /** One received frame, or null when none arrived within the timeout. */
    fun recv(timeoutMillis: Long): ByteArray?

    fun send(frame: ByteArray, timeoutMillis: Int)
}
