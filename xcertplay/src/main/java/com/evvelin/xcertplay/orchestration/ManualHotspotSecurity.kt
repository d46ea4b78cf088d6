package com.evvelin.xcertplay.orchestration

/** The names are stored in settings, so they must not change. */
enum class ManualHotspotSecurity {
    OPEN,
    WPA2,
}
