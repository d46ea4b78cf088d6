/*
 * IOException raised when the discovery port stays busy, carrying the last bind failure as its
 * cause.
 */
package com.evvelin.xcertplay.network

import java.io.IOException

internal class CarPlayDiscoveryPortBusyException(cause: IOException) :
    IOException("设备发现端口（5353）被其他应用占用", cause)
