package com.evvelin.xcertplay.network

import java.io.Closeable
import java.io.IOException

/**
 * Starts and owns a wireless hotspot; closing the manager tears it down.
 */
interface WirelessHotspotManager : Closeable {
    /** Starts the hotspot and waits up to [timeoutMillis] for its connection information. */
    @Throws(IOException::class, InterruptedException::class)
    fun start(timeoutMillis: Long): WirelessHotspotInfo

    /** Called once CarPlay has been confirmed over the hotspot; does nothing by default. */
    fun onCarPlayConfirmed() = Unit
}

/** Maps a Wi-Fi frequency in MHz to its channel number, or null when it is not a known channel centre. */
fun wifiFrequencyMhzToChannel(frequencyMHz: Int): Int? = when (frequencyMHz) {
    in 2412..2472 -> if ((frequencyMHz - 2407) % 5 == 0) (frequencyMHz - 2407) / 5 else null
    // Channel 14 is off the 5 MHz grid, so it has its own case. For example, 2437 MHz gives (2437
    // - 2407) / 5 = 6.
    2484 -> 14
    in 5160..5895 -> if ((frequencyMHz - 5000) % 5 == 0) (frequencyMHz - 5000) / 5 else null
    in 5955..7115 -> if ((frequencyMHz - 5950) % 5 == 0) (frequencyMHz - 5950) / 5 else null
    else -> null
}

/**
 * Translates a legacy numeric hotspot band (0 = 2.4 GHz, 1 = 5 GHz, -1 = any)
 * to SoftApConfiguration band bits (1 = 2.4 GHz, 2 = 5 GHz, 3 = both).
 */
fun legacyHotspotBandToSoftApBand(band: Int?): Int? = when (band) {
    0 -> 1
    1 -> 2
    -1 -> 3
    else -> null
}

// Band values are SoftApConfiguration bits: 1 = 2.4 GHz, 2 = 5 GHz, 4 = 6 GHz.
fun wifiChannelToFrequencyMhz(channel: Int, band: Int? = null): Int? = when {
    // Channel 0 never yields a frequency, whatever the band.
    channel == 0 -> null
    band == 1 && channel in 1..13 -> 2407 + channel * 5
    band == 1 && channel == 14 -> 2484
    // Band 3 (both) and null fall through to null, because a channel number alone is ambiguous
    // across bands. For example, channel 36 on band 2 gives 5180 MHz.
    band == 2 && channel in 32..177 -> 5000 + channel * 5
    band == 4 && channel in 1..233 -> 5950 + channel * 5
    else -> null
}

fun wifiBandLabel(band: Int?): String? = when (band) {
    1 -> "2.4 GHz"
    2 -> "5 GHz"
    4 -> "6 GHz"
    3 -> "2.4 / 5 GHz (auto)"
    else -> null
}

/**
 * Returns the reported AP channel when positive, otherwise the channel derived
 * from the connection, scan and AP frequencies in that order; 0 when none is known.
 */
fun observedManualHotspotChannel(
    apChannel: Int,
    connectionFrequencyMHz: Int?,
    scanFrequencyMHz: Int?,
    apFrequencyMHz: Int?,
): Int {
    if (apChannel > 0) return apChannel
    // A frequency that maps to no channel, such as 5162 MHz, falls through to the next source
    // instead of returning.
    connectionFrequencyMHz?.let { wifiFrequencyMhzToChannel(it) }?.let { return it }
    scanFrequencyMHz?.let { wifiFrequencyMhzToChannel(it) }?.let { return it }
    apFrequencyMHz?.let { wifiFrequencyMhzToChannel(it) }?.let { return it }
    return 0
}
