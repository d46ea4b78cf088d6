package com.evvelin.xcertplay.network

import java.net.InetAddress

/**
 * A running hotspot as the phone is told about it, and the head unit's address on it.
 */
class WirelessHotspotInfo(
    val backend: String,
    val ssid: String,
    val passphrase: String,
    val interfaceName: String,
    val host: InetAddress,
    val channel: Int,
)
