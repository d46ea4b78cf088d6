/*
 * After boot, starts LegacySessionService with the PREPARE action, unless the autoConnect setting
 * is off. A missing setting counts as on. On Android O and later it uses a foreground-service
 * start. Start failures are logged, not thrown.
 */
package com.evvelin.xcertplay.legacy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class LegacyBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // A missing autoConnect key defaults to true.
        if (!LegacyStorage(context).settings.getBoolean("autoConnect", true)) return
        val service = Intent(context, LegacySessionService::class.java)
            .setAction("com.evvelin.xcertplay.legacy.PREPARE")
        // Catching here keeps a denied start from crashing the receiver; the service simply does
        // not run.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service)
            } else {
                context.startService(service)
            }
        } catch (_: SecurityException) {
            Log.w(TAG, "System denied starting the CarPlay listener after boot")
        } catch (_: IllegalStateException) {
            // Android may reject background foreground-service starts.
            Log.w(TAG, "System restricted starting the CarPlay listener after boot")
        }
    }

    private companion object {
        const val TAG = "LegacyBootReceiver"
    }
}
