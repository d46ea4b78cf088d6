package com.evvelin.xcertplay.transport

/**
 * What the accessory tells the phone about itself in iAP2 identification.
 */
class Iap2IdentificationConfig(
    val displayName: String,
    val displayDescription: String,
    val displayBrandName: String,
    val displaySerialNumber: String,
    val displayVersion: String,
    val displayModelName: String,
    val displayMaxPacketSize: Int,
    val displayLanguageCode: String,
)
