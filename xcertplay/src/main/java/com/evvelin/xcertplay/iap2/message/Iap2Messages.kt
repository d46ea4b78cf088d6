/*
 * Entry points for iAP2 message bodies: build fills a builder for an endpoint, buildRaw one for a
 * bare message ID, and reader parses a received frame.
 */
package com.evvelin.xcertplay.iap2.message

import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.body.Iap2BodyReader
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoint
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import java.io.IOException

object Iap2Messages {
    @Throws(IOException::class)
    inline fun build(endpoint: Iap2Endpoint, block: Iap2BodyBuilder.() -> Unit): Iap2Frame = Iap2BodyBuilder.of(endpoint).apply(block).build()
    /**
     * Same apply-then-build flow as build, but starts from an opaque builder keyed only by the
     * message ID.
     */
    @Throws(IOException::class)
    inline fun buildRaw(messageId: Int, block: Iap2BodyBuilder.() -> Unit): Iap2Frame = Iap2BodyBuilder.opaque(messageId).apply(block).build()
    fun reader(frame: Iap2Frame): Iap2BodyReader = Iap2BodyReader.of(frame)
}
