package com.evvelin.xcertplay.iap2.wire

/**
 * One iAP2 control message: its message id and its parameter bytes.
 */
class Iap2Frame(val messageId: Int, val parameters: ByteArray)
