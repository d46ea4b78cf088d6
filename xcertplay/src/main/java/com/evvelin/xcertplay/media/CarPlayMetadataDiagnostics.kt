/*
 * Builds a one-line text summary of a metadata frame for logging, covering the same message ids
 * that CarPlayMetadataState handles. summary parses the body and, for now-playing frames, its item
 * and playback groups, then appends a few scalar fields. Each parse step goes through a local
 * wrapper that turns a protocol exception into a placeholder and clears the shared valid flag, so
 * one bad field does not abort the whole line.
 */
package com.evvelin.xcertplay.media

import com.evvelin.xcertplay.iap2.body.Iap2BodyReader
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException

internal object CarPlayMetadataDiagnostics {
    /**
     * Only these ids get a summary; summary returns null for any other frame.
     */
    private val MESSAGE_IDS = setOf(
        CarPlayMetadataState.NOW_PLAYING_UPDATE,
        CarPlayMetadataState.ROUTE_GUIDANCE_UPDATE,
        CarPlayMetadataState.ROUTE_GUIDANCE_MANEUVER_UPDATE,
    )

    /**
     * Caps how many fields are listed: 12 for now-playing frames and 24 for route guidance frames.
     */
    private const val MAX_FIELDS = 12
    private const val MAX_NAVIGATION_FIELDS = 24

    fun summary(frame: Iap2Frame): String? {
        if (frame.messageId !in MESSAGE_IDS) return null
        // Cleared by read or scalar when a parse throws, and printed last as valid=false.
        var valid = true

        fun <T : Any> read(block: () -> T?): T? = try {
            block()
        } catch (_: Iap2ProtocolException) {
            valid = false
            null
        }

        // Gives "none" when the field is absent or not requested for this message id, and
        // "invalid" when decoding throws.
        fun scalar(block: () -> Int?): String = try {
            block()?.toString() ?: "none"
        } catch (_: Iap2ProtocolException) {
            valid = false
            "invalid"
        }

        val body = read { Iap2BodyReader.of(frame) }
        val nowPlaying = frame.messageId == CarPlayMetadataState.NOW_PLAYING_UPDATE
        val summary = if (body == null) {
            "malformed"
        } else {
            fields(body, if (nowPlaying) MAX_FIELDS else MAX_NAVIGATION_FIELDS)
        }
        // The item and playback groups are read only for now-playing frames that carry them.
        val item = if (nowPlaying && body?.has(0) == true) read { body.group(0) } else null
        val playback = if (nowPlaying && body?.has(1) == true) read { body.group(1) } else null
        // A group that is present but fails to parse reads "malformed", while an absent one reads
        // "none", so the two cases stay distinct.
        val itemFields = if (nowPlaying && body?.has(0) == true && item == null) "malformed" else fields(item)
        val playbackFields = if (nowPlaying && body?.has(1) == true && playback == null) {
            "malformed"
        } else {
            fields(playback)
        }

        return "iap2 metadata id=0x${frame.messageId.toString(16)} fields=$summary " +
            "item=$itemFields playback=$playbackFields " +
            "component=${scalar { if (!nowPlaying) body?.optionalU16(0) else null }} " +
            "routeState=${scalar { if (frame.messageId == CarPlayMetadataState.ROUTE_GUIDANCE_UPDATE) body?.optionalU8(1) else null }} " +
            "playbackState=${scalar { playback?.optionalU8(0) }} " +
            "maneuverIndex=${scalar { if (frame.messageId == CarPlayMetadataState.ROUTE_GUIDANCE_MANEUVER_UPDATE) body?.optionalU16(1) else null }} " +
            "appleType=${scalar { if (frame.messageId == CarPlayMetadataState.ROUTE_GUIDANCE_MANEUVER_UPDATE) body?.optionalU8(3) else null }} " +
            "sourceSupportsRg=${scalar { if (frame.messageId == CarPlayMetadataState.ROUTE_GUIDANCE_UPDATE) body?.optionalU8(20) else null }} " +
            "valid=$valid"
    }

    private fun fields(
        body: Iap2BodyReader?,
        maxFields: Int = MAX_FIELDS,
    ): String {
        if (body == null || body.isEmpty) return "none"
        val fields = body.list()
        val text = fields
            .take(maxFields)
            .joinToString(",") { "${it.id}:${it.payload.size}" }
        // With 14 fields and a cap of 12, the text lists the first 12 as id:size and ends with
        // ",more".
        return if (fields.size > maxFields) "$text,more" else text
    }
}
