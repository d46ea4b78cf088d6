package com.evvelin.xcertplay.orchestration

/**
 * WIFI_P2P: the head unit starts a Wi-Fi Direct group itself. MANUAL: the user turns on the car
 * hotspot and its stored credentials are used.
 */
enum class WirelessHotspotMode {
    WIFI_P2P,
    MANUAL,
}
