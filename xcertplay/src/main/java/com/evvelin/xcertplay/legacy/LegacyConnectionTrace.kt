/*
 * Reduces one raw trace message to a fixed short form, or to null when it matches none of the
 * accepted shapes. `safe` looks only at the message's first line and tries each pattern in a fixed
 * order; the first match wins. Most shapes are rebuilt from their captured groups, so bodies,
 * ports, hosts and addresses drop out. Failure text is reduced to a coarse category by
 * `errorCategory`, and interface names are reduced by `safeInterface`. All patterns are built once
 * and are never changed, so concurrent calls share no changing state.
 */
package com.evvelin.xcertplay.legacy

/** Allowlist and sanitizer for protocol traces. */
object LegacyConnectionTrace {
    /**
     * This is a capturing group, so every pattern that embeds it gains one group; the positional
     * group numbers and destructuring in `safe` count on that.
     */
    private const val CONTEXT =
        "(wireless-rfcomm|wireless-tunnel|wireless|wired|iap2)"
    /**
     * A leading letter, underscore or dollar sign, followed by at most 127 more, so an identifier
     * is at most 128 characters long.
     */
    private const val JAVA_IDENTIFIER = "[A-Za-z_\$][A-Za-z0-9_\$]{0,127}"
    /**
     * This matches "none", "malformed", or 1 to 24 comma-separated number pairs with an optional
     * trailing ",more", for example "3:12,4:0,more".
     */
    private const val METADATA_FIELDS =
        "(?:none|malformed|[0-9]{1,5}:[0-9]{1,5}(?:,[0-9]{1,5}:[0-9]{1,5}){0,23}(?:,more)?)"
    /**
     * This is a single metadata value: "none", "invalid", or a number of at most five digits.
     */
    private const val METADATA_VALUE = "(?:none|invalid|[0-9]{1,5})"
    /**
     * Each field must appear in this exact order with these exact labels, and a matching line is
     * returned unchanged.
     */
    private val METADATA = Regex(
        "^iap2 metadata id=0x(?:5001|5201|5202) " +
            "fields=$METADATA_FIELDS " +
            "item=$METADATA_FIELDS " +
            "playback=$METADATA_FIELDS " +
            "component=$METADATA_VALUE " +
            "routeState=$METADATA_VALUE " +
            "playbackState=$METADATA_VALUE " +
            "maneuverIndex=$METADATA_VALUE " +
            "appleType=$METADATA_VALUE " +
            "sourceSupportsRg=$METADATA_VALUE " +
            "valid=(?:true|false)$"
    )
    /**
     * The optional name after the message ID and the whole body clause are not captured, so `safe`
     * drops them; only the direction, context, ID and frame size are kept.
     */
    private val FRAME = Regex(
        "^IAP2 (TX|RX) \\[$CONTEXT\\] (0x[0-9a-fA-F]{4})" +
            "(?: [A-Za-z][A-Za-z0-9_]*)?" +
            " frame=(\\d{1,8})B body=(?:malformed|\\d{1,3} params|\\d{1,8}B)$"
    )
    /**
     * READY and CLOSE carry no free text, so a match is returned as it stands.
     */
    private val READY = Regex("^IAP2 READY \\[$CONTEXT\\] ready=(?:true|false)$")
    private val CLOSE = Regex("^IAP2 CLOSE \\[$CONTEXT\\]$")
    /**
     * Group 3 is the optional message ID and group 4 is the free failure text, which never leaves
     * `safe` unreduced.
     */
    private val FAILURE = Regex(
        "^IAP2 (TX|RX) \\[$CONTEXT\\]" +
            "(?: (0x[0-9a-fA-F]{4})(?: [A-Za-z][A-Za-z0-9_]*)?)? FAILED: (.*)$"
    )
    /**
     * Any text after the message ID is allowed but not captured. Group 1 holds "mfi " with its
     * trailing space, so it joins to "rx" or "tx" without a separator.
     */
    private val PROGRESS = Regex(
        "^iap2 (mfi )?(rx|tx)=(0x[0-9a-fA-F]{4})(?: .*)?$"
    )
    /**
     * This is only consulted after PROGRESS matches, to keep the byte count as the single extra
     * detail.
     */
    private val MFI_BYTES = Regex(
        "^iap2 mfi (?:rx|tx)=0x[0-9a-fA-F]{4} (?:certificate|challenge|signature) bytes=(\\d{1,7})$"
    )
    /**
     * The message ID is fixed here, so only that one received ID keeps its available flag.
     */
    private val AVAILABILITY = Regex(
        "^iap2 rx=0x4e0d wireless-carplay-update available=(true|false)$"
    )
    /**
     * These are checked in list order after the prefix is stripped, and the whole match is
     * returned with the prefix put back.
     */
    private val SAFE_MFI = listOf(
        Regex("^mfi type=(?:MFI|BAA) certificate loaded bytes=\\d{1,7} payload bytes=\\d{1,7}$"),
        Regex("^mfi local signature count=\\d{1,8} digestBytes=\\d{1,4}$"),
        Regex("^mfi local offline ready protocolMajor=\\d{1,3} certificateBytes=\\d{1,7}$")
    )
    /**
     * These are exact-string matches against the text after the "iAP tunnel " or "wired " prefix
     * is removed.
     */
    private val ACCEPTED_PHASES = setOf(
        "iap2 identification accepted",
        "iap2 authentication accepted",
        "iap2 subscriptions sent",
        "iap2 0x5703 ignored: maximum Wi-Fi configuration sends reached",
        "iap2 post-transport 0x5703 ignored: maximum Wi-Fi configuration sends reached"
    )
    /**
     * The endpoint must be one of the listed paths, "*", "/" or an rtsp URL without spaces. The
     * body size is required but is never carried into the output.
     */
    private val RTSP_RX = Regex(
        "^airplay rx (GET|POST|OPTIONS|SETUP|RECORD|TEARDOWN|SET_PARAMETER|GET_PARAMETER) " +
            "(/info|/pair-setup|/pair-verify|/auth-setup|/command|/feedback|/stream|\\*|/|" +
            "rtsp://[^ ]+) cseq=(\\d{1,10}|-) body=\\d{1,8}$"
    )
    /**
     * The body size is matched but dropped, so the output keeps only the status and the sequence
     * number.
     */
    private val RTSP_TX = Regex("^airplay tx status=(\\d{3}) cseq=(\\d{1,10}|-) body=\\d{1,8}$")
    /**
     * The site must begin with one of the listed package roots and end in a member and a line
     * number, for example "java.net.Socket.connect:-1".
     */
    private val HANDLER_FAILURE = Regex(
        "^airplay handler failed " +
            "method=(GET|POST|OPTIONS|SETUP|RECORD|TEARDOWN|SET_PARAMETER|GET_PARAMETER|OTHER) " +
            "exception=($JAVA_IDENTIFIER) " +
            "site=((?:com\\.shilapi\\.xcertplay|java|javax|android)" +
            "(?:\\.$JAVA_IDENTIFIER)+)" +
            "\\.($JAVA_IDENTIFIER|<init>|<clinit>):(-?\\d{1,7})$"
    )
    /**
     * Any payload text is allowed here because only the type number is kept.
     */
    private val STREAM = Regex("^airplay SETUP stream type=(\\d{1,4}) payload=.*$")
    /**
     * The port fields are matched but not captured, so the output shows only the kind, the type
     * and the accepted flag.
     */
    private val STREAM_RESULT = Regex(
        "^airplay (audio|data) stream type=(\\d{1,4}) accepted=(true|false) " +
            "dataPort=(?:\\d{1,5}|none)" +
            "(?: controlPort=(?:\\d{1,5}|none))?$"
    )
    /**
     * The port is turned into a boolean in `safe`; "rejected" gives false and any number gives
     * true.
     */
    private val SCREEN_RESULT = Regex(
        "^airplay screen stream type=(\\d{1,4}) dataPort=(\\d{1,5}|rejected)$"
    )
    /**
     * `safeInterface` uses this list; a name outside it, such as "eth0", becomes "other".
     */
    private val INTERFACE = Regex("^(?:wlan\\d{1,2}|ap\\d{1,2}|swlan\\d{1,2}|softap\\d{0,2}|p2p\\d{0,2}|p2p-wlan\\d{1,2}-\\d{1,3}|unknown)$")
    /**
     * The iface group takes any text without spaces, so `safe` passes it through `safeInterface`
     * before returning it.
     */
    private val MANUAL_HOTSPOT = Regex(
        "^Manual hotspot " +
            "configReadable=(true|false) " +
            "security=(NONE|WEP|WPA_WPA2|WPA3_TRANSITION|WPA3_ONLY) " +
            "channelKnown=(true|false) " +
            "hardwareAddressKnown=(true|false) " +
            "iface=([^ ]+) family=(IPv4|IPv6)$"
    )
    /**
     * The host and identitySource fields are matched but not captured, so they never appear in the
     * output.
     */
    private val HOTSPOT = Regex(
        "^wireless hotspot backend=(Wi-Fi P2P|LocalOnlyHotspot|Manual hotspot) " +
            "iface=([^ ]+) family=(IPv4|IPv6) " +
            "identitySource=(?:interface|saved) host=[^ ]+ " +
            "band=(2\\.4 GHz|5 GHz|6 GHz|Auto|Unknown) " +
            "channel=(\\d{1,3}) frequency=(\\d{1,5}|unknown)MHz$"
    )
    /**
     * The bind address is matched but dropped. A line that fails this pattern may still reach the
     * bare fallback later in `safe`.
     */
    private val LISTENER = Regex("^wireless AirPlay listener attached bind=[^ ]+ port=(\\d{1,5})$")
    /**
     * Every entry is anchored and made up of fixed words, bounded numbers or listed tokens; the
     * first matching entry's full text is returned unchanged.
     */
    private val SAFE_EVENTS = listOf(
        Regex("^wired userspace NCM (?:network started|AirPlay transport attached)$"),
        Regex("^wired userspace frame direction=(?:in|out) bytes=\\d{1,6}$"),
        Regex("^wired userspace input queue full dropped=\\d{1,15}$"),
        Regex("^wired userspace failure exception=[A-Za-z0-9_]{1,128}$"),
        Regex(
            "^NCM legacy stage=(?:discovered|hostMac|claim|alternate|parameters|format16|" +
                "crcOff|inputSize|packetFilterFixed|packetFilter|ready|openFailed|writeNotReady|" +
                "firstTx|firstRx|notification|closed)" +
                "(?: (?:config|control|data|capabilities|alternate|available|interface|ok|result|" +
                "input|output|divisor|remainder|alignment|bytes|flags|frames|rx|tx)=-?\\d{1,15})*$"
        ),
        Regex("^wired USB descriptor carplay=(?:true|false)$"),
        Regex("^wired USB selecting configuration=\\d{1,3}$"),
        Regex("^wired USBMUX ready configuration=\\d{1,3} interface=\\d{1,3}$"),
        Regex("^wired kernel NCM AirPlay transport attached$"),
        Regex("^Kernel NCM state=(?:TARGET_NOT_FOUND|NO_NETWORK_INTERFACE|INTERFACE_DOWN|NO_MAC|NO_IPV6|AMBIGUOUS|READY)$"),
        Regex("^wired iPhone discovered vid=0x[0-9a-f]{1,4} pid=0x[0-9a-f]{1,4}$"),
        Regex("^wired iPhone USB permission (?:already granted|requested|granted)$"),
        Regex(
            "^wired (?:opening iPhone USB data paths|USBMUX host opened|" +
                "using saved Lockdown pair record|created a new Lockdown pair record|" +
                "com\\.apple\\.carkit\\.service stream opened|iAP2 CSM channel opened|" +
                "NCM/VPN AirPlay transport attached|iAP2 control starting|" +
                "VPN service bind failed|VPN service bound; attaching NCM transport)$"
        ),
        Regex("^wired VPN/NCM transport attach result=(?:started|already-started)$"),
        Regex("^Video: legacy output width=-?\\d{1,5} height=-?\\d{1,5} cropLeft=-?\\d{1,5} cropTop=-?\\d{1,5} cropRight=-?\\d{1,5} cropBottom=-?\\d{1,5}$"),
        Regex("^Video: legacy decoder=[A-Za-z0-9._-]{1,128} size=\\d{1,5}x\\d{1,5}$"),
        Regex("^Video: render queuedToCodec=\\d{1,18} releasedToSurface=\\d{1,18} releasedWithoutSurface=\\d{1,18} dropped=\\d{1,18} queueAgeMaxMs=\\d{1,18} vendorCallMaxMs=\\d{1,18} vendorCallActive=(?:true|false)$"),
        Regex("^Render: activity state=(?:started|stopped)$"),
        Regex("^Render: surface state=(?:available|destroyed)$"),
        Regex(
            "^Render: texture updates=\\d{1,18} " +
                "lastUpdateAgeMs=(?:-1|\\d{1,18}) surfaceAvailable=(?:true|false)$"
        ),
        Regex("^Video: (?:first frame rendered|Video backlog; requesting a fresh keyframe|Video queue overflow; requesting a fresh keyframe|Video decoder input stalled|Malformed video frame|Video access unit exceeds codec capacity)$"),
        Regex("^Video: Video decoder failed: (?:IllegalStateException|IllegalArgumentException|BufferOverflowException|CodecException|RuntimeException)$"),
        Regex("^Video recovery: requested keyframe sent=(?:true|false)$"),
        Regex("^Video crypto backend=(?:BC|NATIVE)$"),
        Regex("^Receive: (?:video|audio type=(?:100|101|102)) packets=\\d{1,10} bytes=\\d{1,18} readMaxMs=\\d{1,18} processMaxUs=\\d{1,18} seqForwardGaps=\\d{1,10} lateOrDuplicate=\\d{1,10} ended=(?:true|false)(?: decryptMaxUs=\\d{1,18} decryptAvgUs=\\d{1,18})?$"),
        Regex("^Audio capabilities enabled=(?:true|false) formats=\\d{1,2} rate=\\d{4,6} opus=(?:true|false) microphone=(?:true|false)$"),
        Regex("^Audio command type=(?:modesChanged|changeModes|duckAudio|unduckAudio|flushAudio|setUpStreams|tearDownStreams|requestUI|disableBluetooth|disableBluetoothTransport|other)$"),
        Regex("^Audio resource command=(?:modesChanged|changeModes) resource=[12] owner=(?:-?\\d{1,4}|none) permanentOwner=(?:-?\\d{1,4}|none) borrower=(?:-?\\d{1,4}|none) transferType=(?:-?\\d{1,4}|none) entity=(?:-1|[012]|controller|accessory|none|missing|invalid)$"),
        Regex("^Audio resource fields resource=[12] entityType=(?:missing|null|number|string|boolean|map|array|data|other) ownerType=(?:missing|null|number|string|boolean|map|array|data|other) known=(?:none|(?:resourceID|entity|owner|permanentOwner|borrower|transferType|transferPriority|takeConstraint|borrowConstraint|unborrowConstraint)(?:,(?:resourceID|entity|owner|permanentOwner|borrower|transferType|transferPriority|takeConstraint|borrowConstraint|unborrowConstraint))*) extra=\\d{1,3}$"),
        Regex("^Audio appState id=[123] entity=(?:-1|[012]|controller|accessory|none|missing|invalid) state=(?:true|false|[01]|missing|invalid) speechMode=(?:-1|[0123]|none)$"),
        Regex("^Audio negotiated type=(?:100|101|102) audioType=(?:default|alert|compatibility|media|telephony|speechrecognition|other) codec=(?:AAC_LC|OPUS|LPCM) rate=\\d{4,6} channels=[12]$"),
        Regex("^Audio packet type=(?:100|101|102) event=(?:received|short|decryptFailed|decrypted)$"),
        Regex("^wireless iAP2 CSM channel opened over RFCOMM$"),
        Regex("^wireless Bluetooth iAP2 control starting$"),
        Regex("^wireless type-130 tunnel data stream accepted$"),
        Regex("^wireless iAP2 tunnel control starting$"),
        Regex("^wireless iAP2 tunnel ready; handoffRequested=(?:true|false)$"),
        Regex("^wireless CarPlay Bluetooth handoff requested; waiting for tunnel iAP2 readiness$"),
        Regex("^wireless handoff ready; closing Bluetooth bootstrap transport$"),
        Regex("^wireless legacy handoff ready; authenticated AirPlay frame confirmed$"),
        Regex("^wireless metadata channel=rfcomm state=retained$"),
        Regex("^wireless metadata channel=rfcomm state=closed metadata=cleared$"),
        Regex("^wireless metadata channel=tunnel state=ready rfcomm=closing$"),
        Regex("^wireless handoff timed out waiting for tunnel iAP2 readiness$"),
        Regex("^airplay control encryption enabled$"),
        Regex("^airplay event connection closed$"),
        Regex("^wireless bonjour: control discovery stage=(?:ADDED|NO_MATCHING_ADDRESS|INVALID_PORT) ipv4=\\d{1,5} ipv6=\\d{1,5}$"),
        Regex("^wireless bonjour: control resolved family=(?:IPv4|IPv6) port=\\d{1,5}$"),
        Regex("^wireless bonjour: control probe attempts=\\d{1,6} status=(?:\\d{3}|none) error=(?:none|IOException|SocketException|SocketTimeoutException|ConnectException)$")
    )

    /**
     * STEP lines are reduced to their ID only when the ID is in this set; any other ID makes
     * `safe` return null.
     */
    private val STEP_IDS = setOf(
        "mfi/start", "mfi/wait", "mfi/permission", "mfi/ready", "wifi/ap",
        "wifi/ap-ready", "bt/select", "bt/rfcomm", "iap2/wireless", "handoff/complete",
        "network/attach", "control/end", "usb/discover", "usb/wait", "usb/permission",
        "usb/reenum", "usb/config", "usb/data", "lockdown/pair", "lockdown/carkit",
        "iap2/wired"
    )
    /**
     * These prefixes are tested in order with `firstOrNull`. Everything after the matched prefix
     * is replaced by its `errorCategory`.
     */
    private val ERROR_PREFIXES = listOf(
        "ERROR ", "wired bring-up failed: ", "wireless bring-up failed: ",
        "tunneled iAP2 control failed: ", "Could not open the tunneled iAP2 link: ",
        "iAP2 tunnel executor rejected the link: ", "AirPlay transport error: "
    )
    /**
     * The word boundaries let "java.io.IOException" match while "MySocketException" does not.
     */
    private val EXCEPTION_TYPE = Regex(
        "\\b(?:IOException|SocketException|SocketTimeoutException|" +
            "IllegalArgumentException|IllegalStateException|UnsupportedOperationException|" +
            "NoSuchMethodError|NoClassDefFoundError)\\b"
    )

    /**
     * This returns a reduced one-line form of `message`, or null when no accepted shape fits.
     */
    fun safe(message: String): String? {
        // Only the first line is inspected, and a trailing CR from CRLF input is removed.
        val value = message.substringBefore('\n').removeSuffix("\r")
        // Lines over 1024 characters and lines starting with "TRACE " are never emitted, whatever
        // else they contain.
        if (value.length > 1024 || value.startsWith("TRACE ")) return null
        FRAME.matchEntire(value)?.let { match ->
            val (direction, transport, messageId, frameBytes) = match.destructured
            // For example, "IAP2 RX [wired] 0x1234 Foo frame=40B body=3 params" becomes "IAP2 RX
            // [wired] 0x1234 frame=40B".
            return "IAP2 $direction [$transport] $messageId frame=${frameBytes}B"
        }
        READY.matchEntire(value)?.let { return it.value }
        CLOSE.matchEntire(value)?.let { return it.value }
        FAILURE.matchEntire(value)?.let { match ->
            val messageId = match.groupValues[3].takeIf(String::isNotEmpty)
                ?.let { " $it" }.orEmpty()
            return "IAP2 ${match.groupValues[1]} [${match.groupValues[2]}]" +
                "$messageId FAILED ${errorCategory(match.groupValues[4])}"
        }
        // Only the four IAP2 shapes above may come from multi-line input. From here on, any CR or
        // LF anywhere in the original message gives null.
        if (message.contains('\n') || message.contains('\r')) return null
        if (value.startsWith("wireless selected Bluetooth target ")) {
            // The text after the last " localBt=" must be a full six-octet address, in either
            // letter case, or the line is dropped.
            val localAddress = value.substringAfterLast(" localBt=", "")
            if (!Regex("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}").matches(localAddress)) return null
            // The address itself is never returned. Either of the two listed values gives
            // known=false, and any other valid address gives true.
            val usable = localAddress !in setOf(
                "00:00:00:00:00:00",
                "02:00:00:00:00:00"
            )
            return "wireless local Bluetooth address known=$usable"
        }
        METADATA.matchEntire(value)?.let { return it.value }

        // Tunnel and wired lines share the checks below, which run on the text after the prefix
        // and put the prefix back on the result.
        val tunnel = value.startsWith("iAP tunnel ")
        val unprefixed = value.removePrefix(if (tunnel) "iAP tunnel " else "wired ")
        // When the value is neither a tunnel line nor a wired line, the prefix is empty and
        // `unprefixed` is the whole value.
        val prefix = if (tunnel) {
            "iAP tunnel "
        } else {
            "wired ".takeIf { value.startsWith("wired ") }.orEmpty()
        }
        if (unprefixed in ACCEPTED_PHASES) return prefix + unprefixed
        PROGRESS.matchEntire(unprefixed)?.let { match ->
            val (mfi, direction, messageId) = match.destructured
            // For example, "iap2 mfi tx=0x1234 challenge bytes=20" becomes "iap2 mfi tx=0x1234
            // bytes=20", and any other trailing text is dropped.
            val safeValue = "iap2 $mfi$direction=$messageId"
            // The two suffix patterns need different IDs, so at most one of them can match a line.
            val suffix = when {
                MFI_BYTES.matches(unprefixed) -> " bytes=${MFI_BYTES.matchEntire(unprefixed)!!.groupValues[1]}"
                AVAILABILITY.matches(unprefixed) -> " available=${AVAILABILITY.matchEntire(unprefixed)!!.groupValues[1]}"
                else -> ""
            }
            return prefix + safeValue + suffix
        }
        (SAFE_MFI.firstNotNullOfOrNull { it.matchEntire(unprefixed) }?.value)
            ?.let { return prefix + it }
        // Tunnel lines that fail the checks above are dropped, so the later patterns apply only to
        // plain and wired lines.
        if (tunnel) return null
        RTSP_RX.matchEntire(value)?.let { match ->
            val endpoint = match.groupValues[2].let {
                // A full rtsp URL is replaced by "<session>", while the fixed paths are kept as
                // they are.
                if (it.startsWith("rtsp://")) "<session>" else it
            }
            return "airplay rx ${match.groupValues[1]} $endpoint cseq=${match.groupValues[3]}"
        }
        RTSP_TX.matchEntire(value)?.let {
            return "airplay tx status=${it.groupValues[1]} cseq=${it.groupValues[2]}"
        }
        HANDLER_FAILURE.matchEntire(value)?.let {
            // The output is rebuilt from the same five groups in the same layout, so it equals the
            // matched line.
            val (method, exception, className, member, line) = it.destructured
            return "airplay handler failed method=$method exception=$exception " +
                "site=$className.$member:$line"
        }
        STREAM.matchEntire(value)?.let {
            return "airplay SETUP stream type=${it.groupValues[1]}"
        }
        STREAM_RESULT.matchEntire(value)?.let {
            return "airplay ${it.groupValues[1]} stream type=${it.groupValues[2]} " +
                "accepted=${it.groupValues[3]}"
        }
        SCREEN_RESULT.matchEntire(value)?.let {
            // The port number is discarded once it has been turned into the accepted flag.
            val accepted = it.groupValues[2] != "rejected"
            return "airplay screen stream type=${it.groupValues[1]} accepted=$accepted"
        }
        MANUAL_HOTSPOT.matchEntire(value)?.let {
            val (readable, security, channel, hardware, iface, family) = it.destructured
            // For example, iface=wlan0 stays as it is, while iface=br-lan becomes "other".
            val sanitizedInterface = safeInterface(iface)
            return "Manual hotspot configReadable=$readable security=$security " +
                "channelKnown=$channel hardwareAddressKnown=$hardware " +
                "iface=$sanitizedInterface family=$family"
        }
        HOTSPOT.matchEntire(value)?.let {
            val (backend, iface, family, band, channel, frequency) = it.destructured
            val sanitizedInterface = safeInterface(iface)
            return "wireless hotspot backend=$backend iface=$sanitizedInterface family=$family " +
                "band=$band channel=$channel frequency=${frequency}MHz"
        }
        LISTENER.matchEntire(value)?.let {
            return "wireless AirPlay listener attached port=${it.groupValues[1]}"
        }
        SAFE_EVENTS.firstNotNullOfOrNull { it.matchEntire(value)?.value }?.let { return it }

        // These prefix-only fallbacks drop everything after the fixed text, whatever it contains.
        if (value.startsWith("wireless RFCOMM connected address=")) {
            return "wireless RFCOMM connected"
        }
        if (value.startsWith("AirPlay session active controller=")) {
            return "AirPlay session active"
        }
        if (value.startsWith("AirPlay session ended peer=")) {
            return "AirPlay session ended"
        }
        if (value.startsWith("wireless Bonjour services started mode=interface iface=")) {
            // The whole remainder after "iface=" goes to `safeInterface`, so any extra trailing
            // field turns the name into "other".
            return "wireless Bonjour services started mode=interface iface=" +
                safeInterface(value.substringAfter("iface="))
        }
        // This catches listener lines that LISTENER rejected, for example a port longer than five
        // digits, and keeps no details.
        if (value.startsWith("wireless AirPlay listener attached bind=")) {
            return "wireless AirPlay listener attached"
        }
        if (value.startsWith("airplay control closing reason=")) {
            // The whole line is categorized; "closing" does not contain "closed", so the category
            // comes from the reason text.
            return "airplay control closed ${errorCategory(value)}"
        }
        if (value.startsWith("STEP ")) {
            // The ID is the text up to the first colon, for example "STEP usb/config: opening"
            // gives "usb/config".
            val stepId = value.substringAfter("STEP ").substringBefore(':')
            if (stepId in STEP_IDS) return "STEP $stepId"
        }
        // `trimEnd` strips the separator before ": " is added, so "ERROR boom" becomes "ERROR:
        // failure".
        ERROR_PREFIXES.firstOrNull { value.startsWith(it) }?.let { prefix ->
            return "${prefix.trimEnd(':', ' ')}: ${errorCategory(value.substring(prefix.length))}"
        }
        return null
    }

    /**
     * The checks run in order and the first hit wins. For example, "socket closed after timeout"
     * gives "timeout", because the timeout check comes before the closed check.
     */
    private fun errorCategory(text: String): String {
        return when {
            text.contains("AuthenticationFailed", ignoreCase = true) ->
                "authentication-rejected"

            text.contains("identification rejected", ignoreCase = true) ->
                "identification-rejected"

            text.contains("timed out", ignoreCase = true) ||
                text.contains("timeout", ignoreCase = true) -> "timeout"

            // "SecurityException" and "EOF" are case-sensitive, while "permission" and the other
            // phrases ignore case.
            text.contains("SecurityException") ||
                text.contains("permission", ignoreCase = true) -> "permission-denied"

            text.contains("closed", ignoreCase = true) ||
                text.contains("EOF") -> "connection-closed"

            else -> EXCEPTION_TYPE.find(text)?.value ?: "failure"
        }
    }

    /**
     * This returns the name only when it fully matches INTERFACE, and "other" in every other case,
     * including an empty string.
     */
    private fun safeInterface(value: String): String =
        if (INTERFACE.matches(value)) value else "other"
}
