package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.network.WirelessHotspotInfo

/**
 * Progress of one CarPlay connection attempt. Wireless: DiscoveringMfi, MfiReady, StartingHotspot,
 * HotspotReady, WaitingForPairedIphone, ConnectingBluetooth, RunningWireless, WirelessActive.
 * Wired: DiscoveringMfi, MfiReady, DiscoveringIphone ... RunningControl. Either ends in Failed or
 * ControlEnded.
 */
sealed class CarPlayStatus {
    object DiscoveringMfi : CarPlayStatus()
    object MfiReady : CarPlayStatus()
    object StartingHotspot : CarPlayStatus()
    class HotspotReady(val hotspot: WirelessHotspotInfo) : CarPlayStatus()
    object WaitingForPairedIphone : CarPlayStatus()
    object ConnectingBluetooth : CarPlayStatus()
    object RunningWireless : CarPlayStatus()
    object WirelessActive : CarPlayStatus()
    object DiscoveringIphone : CarPlayStatus()
    object WaitingForIphone : CarPlayStatus()
    object RequestingIphonePermission : CarPlayStatus()
    object WaitingForReenumeration : CarPlayStatus()
    object SelectingConfiguration : CarPlayStatus()
    object OpeningDataPaths : CarPlayStatus()
    object Pairing : CarPlayStatus()
    object ConnectingControl : CarPlayStatus()
    object AttachingNetwork : CarPlayStatus()
    object RunningControl : CarPlayStatus()
    data class Failed(val message: String) : CarPlayStatus()
    object ControlEnded : CarPlayStatus()
}
