package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiManager
import com.evvelin.xcertplay.legacy.LegacyHotspotController

object CarHotspotStatus {
    /**
     * Whether the car's own access point is on; null when its state cannot be read. A platform
     * that refuses the read throws.
     */
    fun isEnabled(context: Context): Boolean? {
        val wifi = (context.applicationContext ?: context).getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        return when (LegacyHotspotController.PlatformBackend(wifi).apState()) {
            LegacyHotspotController.ApState.ENABLED -> true
            LegacyHotspotController.ApState.UNKNOWN -> null
            else -> false
        }
    }
}
