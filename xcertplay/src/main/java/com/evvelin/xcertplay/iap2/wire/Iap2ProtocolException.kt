/*
 * A malformed iAP2 body. As an IOException, handlers for I/O failures catch it.
 */
package com.evvelin.xcertplay.iap2.wire

import java.io.IOException

class Iap2ProtocolException(message: String) : IOException(message)
