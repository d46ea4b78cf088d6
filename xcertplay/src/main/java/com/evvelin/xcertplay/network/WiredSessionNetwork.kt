package com.evvelin.xcertplay.network

import java.io.Closeable
import java.net.Inet6Address

/**
 * Session network over a wired transport that owns a local IPv6 endpoint.
 */
interface WiredSessionNetwork : SessionNetwork, Closeable {
    val localAddress: Inet6Address

    /**
     * Every wired network reports false unless an implementation overrides it.
     */
    override val usesKernelSockets: Boolean get() = false
}
