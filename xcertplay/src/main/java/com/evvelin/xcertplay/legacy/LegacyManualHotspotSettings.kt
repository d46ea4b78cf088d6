/*
 * Keeps one manually entered hotspot configuration (SSID, password, security) in private
 * SharedPreferences. Both saving and loading pass the values through validate, so only
 * configurations accepted by LegacyHotspotController.usableConfiguration are written or returned.
 */
package com.evvelin.xcertplay.legacy

import android.content.Context
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity

object LegacyManualHotspotSettings {
    private const val PREFERENCES = "legacy-manual-hotspot"
    private const val CONFIGURED = "explicitly-configured"

    /**
     * Returns null when the configured flag is unset, the security string is unrecognised, a field
     * is missing, validation fails, or reading throws.
     */
    fun load(context: Context): LegacyHotspotController.Configuration? = runCatching {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (!preferences.getBoolean(CONFIGURED, false)) return@runCatching null
        // Security is stored as the enum name written by save, so only "OPEN" and "WPA2" are read
        // back.
        val security = when (preferences.getString("security", null)) {
            "OPEN" -> ManualHotspotSecurity.OPEN
            "WPA2" -> ManualHotspotSecurity.WPA2
            else -> return@runCatching null
        }
        val ssid = preferences.getString("ssid", null) ?: return@runCatching null
        val password = preferences.getString("password", null) ?: return@runCatching null
        validate(ssid, password, security)
    }.getOrNull()

    fun save(context: Context, configuration: LegacyHotspotController.Configuration) {
        // The validated result, not the caller's object, is what gets persisted.
        val valid = validate(configuration.ssid, configuration.password, configuration.security)
            ?: throw IllegalArgumentException("热点名称、密码或加密方式无效")
        // Clearing first drops stale keys, and commit writes synchronously, returning false on
        // failure, which becomes an exception.
        if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .clear()
                .putString("ssid", valid.ssid)
                .putString("password", valid.password)
                .putString("security", valid.security.name)
                .putBoolean(CONFIGURED, true)
                .commit()
        ) {
            throw IllegalStateException("无法保存热点信息，请重试")
        }
    }

    fun clear(context: Context) {
        // Removing the configured flag makes load return null afterwards.
        if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit()) {
            throw IllegalStateException("无法清除手填热点信息，请重试")
        }
    }

    internal fun validate(
        ssid: String,
        password: String,
        security: ManualHotspotSecurity,
    ): LegacyHotspotController.Configuration? {
        return LegacyHotspotController.usableConfiguration(
            LegacyHotspotController.StoredConfiguration(
                ssid = ssid,
                password = password,
                security = when (security) {
                    ManualHotspotSecurity.OPEN -> LegacyHotspotController.StoredSecurity.OPEN
                    ManualHotspotSecurity.WPA2 -> LegacyHotspotController.StoredSecurity.WPA_PSK
                    else -> return null
                },
            ),
        )
    }
}
