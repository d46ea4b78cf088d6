/*
 * Builds an iAP2 frame for a message id, taken from a catalog endpoint or given directly. build
 * always gives an empty parameter list.
 */
package com.evvelin.xcertplay.iap2.body

import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoint
import com.evvelin.xcertplay.iap2.wire.Iap2Frame

class Iap2BodyBuilder private constructor(private val messageId: Int) {
    fun build(): Iap2Frame = Iap2Frame(messageId, ByteArray(0))

    companion object {
        fun of(endpoint: Iap2Endpoint): Iap2BodyBuilder = Iap2BodyBuilder(endpoint.messageId)

        /** A message id outside the catalog. */
        fun opaque(messageId: Int): Iap2BodyBuilder = Iap2BodyBuilder(messageId)
    }
}
