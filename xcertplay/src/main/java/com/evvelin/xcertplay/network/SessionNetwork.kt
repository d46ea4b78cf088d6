package com.evvelin.xcertplay.network

import java.net.DatagramSocket
import java.net.ServerSocket

/**
 * Where a session's AirPlay sockets are opened: the kernel's own sockets, or a user-space stack
 * behind a wired link.
 */
interface SessionNetwork {
    val usesKernelSockets: Boolean

    fun serverSocket(): ServerSocket

    fun datagramSocket(): DatagramSocket
}
