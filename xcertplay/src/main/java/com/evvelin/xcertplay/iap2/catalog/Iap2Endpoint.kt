package com.evvelin.xcertplay.iap2.catalog

/**
 * A control message the accessory sends, named by its message id.
 */
class Iap2Endpoint(val messageId: Int)
