/*
 * Checks which Android API levels unsupportedCarPlayPlatform rejects for each transport and
 * hotspot mode, where a non-null result means unsupported.
 */
package com.evvelin.xcertplay.orchestration

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidPlatformCompatTest {
    @Test
    fun unsupportedCarPlayPlatformNeedsKitKatWiredAndOreoForAutomaticHotspots() {
        // Levels 18 and 19 bracket the wired cutoff.
        assertNotNull(unsupportedCarPlayPlatform(18, CarPlayTransport.WIRED, WirelessHotspotMode.WIFI_P2P))
        assertNull(unsupportedCarPlayPlatform(19, CarPlayTransport.WIRED, WirelessHotspotMode.WIFI_P2P))
        // Levels 25 and 26 bracket the cutoff for wireless with an automatic Wi-Fi P2P hotspot.
        assertNotNull(unsupportedCarPlayPlatform(25, CarPlayTransport.WIRELESS, WirelessHotspotMode.WIFI_P2P))
        assertNull(unsupportedCarPlayPlatform(26, CarPlayTransport.WIRELESS, WirelessHotspotMode.WIFI_P2P))
        // The user turns the car hotspot on by hand, so manual mode works below Android 8.
        assertNull(unsupportedCarPlayPlatform(19, CarPlayTransport.WIRELESS, WirelessHotspotMode.MANUAL))
    }
}
