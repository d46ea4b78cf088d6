package com.evvelin.xcertplay.network

/**
 * A CarPlay control service found over Bonjour, with the Bluetooth id it advertises, if any.
 */
data class CarPlayBonjourEndpoint(val serviceName: String, val bluetoothId: String?)
