/*
 * Settings the head unit offers the phone for an AirPlay session. Audio output stays on and the
 * entertainment sample rate is 48 kHz unless the caller sets them.
 */
package com.evvelin.xcertplay.airplay

class AirPlayConfig(
    val hostDisplayName: String,
    val deviceId: String,
    val bluetoothPeerId: String,
    val firmwareVersion: String,
    val display: AirPlayDisplayConfig,
    val supportsAudio16ChMessage: Boolean,
    val supportsMicrophone: Boolean,
    val deviceName: String,
    val modelName: String,
    val deviceClass: String,
    val opusPlayback: Boolean,
    val opusMicrophone: Boolean,
    val lowLatency: Boolean,
    val disableAudioOutput: Boolean = false,
    val entertainmentSampleRate: Int = 48_000,
) {
    /**
     * These two read through to opusPlayback and supportsMicrophone on every access, so they
     * cannot disagree with them.
     */
    val opusOutput: Boolean get() = opusPlayback
    val microphone: Boolean get() = supportsMicrophone
}
