/*
 * Carries a device's Bluetooth MAC and USB transport identifier; either may be null.
 */
package com.evvelin.xcertplay.iap2.message

data class Iap2DeviceTransportIdentifier(val bluetoothMac: String?, val usbTransportIdentifier: String?)
