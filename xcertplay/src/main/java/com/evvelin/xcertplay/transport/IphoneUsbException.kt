package com.evvelin.xcertplay.transport

import java.io.IOException

sealed class IphoneUsbException(message: String, cause: Throwable? = null) : IOException(message, cause) {
    /** The iPhone's descriptors or answers do not fit the protocol. */
    class Protocol(message: String) : IphoneUsbException(message)

    /** Android could not reach or switch the device; reconnecting may help. */
    class DeviceUnavailable(message: String, cause: Throwable) : IphoneUsbException(message, cause)
}
