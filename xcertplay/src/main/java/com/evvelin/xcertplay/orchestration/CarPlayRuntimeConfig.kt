package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.transport.Iap2IdentificationConfig

/**
 * How one CarPlay attempt runs. bluetoothTargetAddress is the phone to reach over Bluetooth and is
 * null for wired sessions.
 */
class CarPlayRuntimeConfig(
    val target: MfiTarget,
    val iapIdentification: Iap2IdentificationConfig,
    val carplayName: String,
    val hostName: String,
    val transport: CarPlayTransport,
    val wirelessHotspotMode: WirelessHotspotMode,
    val manualHotspotSsid: String,
    val manualHotspotPassword: String,
    val manualHotspotSecurity: ManualHotspotSecurity,
    val bluetoothTargetAddress: String?,
    val manualCarplayP2p: Boolean,
)
