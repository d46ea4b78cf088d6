/*
 * Turns AirPlay audio settings, audio command parameters and negotiated formats into one-line log
 * strings. Each free-form value passes through an allow-list or a numeric range before it is
 * printed, so unknown command names, audio types and entity values become fixed words such as
 * "other", "invalid" or "none". The object holds no mutable state and each method reads only its
 * arguments, so the methods can be called in any order.
 */
package com.evvelin.xcertplay.airplay

object AirPlayAudioDiagnostics {
    private val commandTypes = setOf(
        "modesChanged", "changeModes", "duckAudio", "unduckAudio",
        "flushAudio", "setUpStreams", "tearDownStreams", "requestUI",
        "disableBluetooth", "disableBluetoothTransport"
    )
    private val audioTypes = setOf(
        "default", "alert", "compatibility", "media",
        "telephony", "speechrecognition"
    )
    private val resourceKeys = listOf(
        "resourceID", "entity", "owner", "permanentOwner", "borrower",
        "transferType", "transferPriority", "takeConstraint",
        "borrowConstraint", "unborrowConstraint"
    )

    /**
     * If "audioFormats" is missing or is not a list, the count is reported as 0.
     */
    fun capabilities(config: AirPlayConfig, info: Map<String, Any?>): String {
        val audioOutput = !config.disableAudioOutput
        val formats = info["audioFormats"] as? List<*>
        return "Audio capabilities enabled=$audioOutput formats=${formats?.size ?: 0} " +
            "rate=${config.entertainmentSampleRate} opus=${config.opusOutput} " +
            "microphone=${config.microphone}"
    }

    /**
     * The header line is always returned; resource and appState lines are added only for the two
     * mode commands.
     */
    fun command(type: String, params: Map<String, Any?>): List<String> {
        val safeType = type.takeIf { it in commandTypes } ?: "other"
        val lines = mutableListOf("Audio command type=$safeType")
        if (type == "modesChanged" || type == "changeModes") {
            // When there is no "modes" map, the lookups fall back to the top-level params.
            val modes = params["modes"] as? Map<String, Any?> ?: params
            val resources = modes["resources"] as? List<*> ?: emptyList<Any?>()
            // The cap of 8 is applied before the map check, so entries that are not maps still use
            // up slots.
            resources.take(8).forEach { value ->
                val resource = value as? Map<String, Any?> ?: return@forEach
                val resourceId = (resource["resourceID"] as? Number)?.toInt()
                // Resources with any other ID, or with no numeric ID, produce no lines.
                if (resourceId == 1 || resourceId == 2) {
                    val owner = resource.commandField("owner")
                    val permanentOwner = resource.commandField("permanentOwner")
                    val borrower = resource.commandField("borrower")
                    val transferType = resource.commandField("transferType")
                    val entity = resource["entity"].entity()
                    lines.add(
                        "Audio resource command=$safeType resource=$resourceId " +
                            "owner=$owner permanentOwner=$permanentOwner borrower=$borrower " +
                            "transferType=$transferType entity=$entity"
                    )
                    // For example, keys resourceID, owner and foo give known=resourceID,owner and
                    // extra=1.
                    val known = resourceKeys.filter { resource.containsKey(it) }.joinToString(",").ifEmpty { "none" }
                    val extra = resource.keys.count { it !in resourceKeys }.coerceAtMost(999)
                    val entityType = resource.valueType("entity")
                    val ownerType = resource.valueType("owner")
                    lines.add(
                        "Audio resource fields resource=$resourceId entityType=$entityType " +
                            "ownerType=$ownerType known=$known extra=$extra"
                    )
                }
            }
            val appStates = modes["appStates"] as? List<*> ?: emptyList<Any?>()
            appStates.take(8).forEach { value ->
                val appState = value as? Map<String, Any?> ?: return@forEach
                val stateId = (appState["appStateID"] as? Number)?.toInt() ?: return@forEach
                // Entries whose ID is missing, not a number or outside 1..3 are skipped.
                if (stateId !in 1..3) return@forEach
                // toInt truncates, so 1.7 is logged as 1, while 2 becomes "invalid" and a Boolean
                // prints as true or false.
                val state = when (val raw = appState["state"]) {
                    is Boolean -> raw.toString()
                    is Number -> raw.toInt().takeIf { it in 0..1 }?.toString() ?: "invalid"
                    null -> "missing"
                    else -> "invalid"
                }
                // Values outside -1..3, as well as non-numbers, are logged as "none".
                val speechMode = (appState["speechMode"] as? Number)?.toInt()?.takeIf { it in -1..3 }?.toString() ?: "none"
                val entity = appState["entity"].entity()
                lines.add(
                    "Audio appState id=$stateId entity=$entity state=$state " +
                        "speechMode=$speechMode"
                )
            }
        }
        return lines
    }

    fun negotiated(type: Int, format: AudioFormat): String {
        // Matching ignores case, so "Media" is logged as "media"; codec, rate and channels are
        // printed as given.
        val safeAudioType = format.audioType.lowercase().takeIf { it in audioTypes } ?: "other"
        return "Audio negotiated type=$type audioType=$safeAudioType codec=${format.codec} " +
            "rate=${format.sampleRate} channels=${format.channels}"
    }

    /**
     * Numbers must fall in -1..2 and strings are matched ignoring case, so 3 is "invalid" and
     * "Accessory" becomes "accessory".
     */
    private fun Any?.entity(): String = when (this) {
        null -> "missing"
        is Number -> toLong().takeIf { it in -1L..2L }?.toString() ?: "invalid"
        is String -> lowercase().takeIf { it in setOf("controller", "accessory", "none") } ?: "invalid"
        else -> "invalid"
    }
    /**
     * An out-of-range value and an absent key both print "none", so the log cannot tell them
     * apart.
     */
    private fun Map<String, Any?>.commandField(key: String): String =
        (this[key] as? Number)?.toLong()?.takeIf { it in -1L..1_000L }?.toString() ?: "none"

    private fun Map<String, Any?>.valueType(key: String): String = when {
        // containsKey is checked first so that an absent key ("missing") is kept apart from an
        // explicit null value ("null").
        !containsKey(key) -> "missing"
        this[key] == null -> "null"
        this[key] is Number -> "number"
        this[key] is String -> "string"
        this[key] is Boolean -> "boolean"
        this[key] is Map<*, *> -> "map"
        this[key] is List<*> -> "array"
        this[key] is ByteArray -> "data"
        else -> "other"
    }
}
