/*
 * Forwards ACTION_MEDIA_BUTTON key events to whichever `LegacyMediaControl` last claimed the
 * static owner slot. When the owner handles the key and the broadcast is ordered, the receiver
 * aborts it so later receivers do not also act.
 */
package com.evvelin.xcertplay.legacy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

class LegacyMediaKeyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MEDIA_BUTTON) return
        val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
        if (owner?.handleKey(event) == true && isOrderedBroadcast) {
            abortBroadcast()
        }
    }

    companion object {
        @Volatile internal var owner: LegacyMediaControl? = null

        @Synchronized
        internal fun claim(next: LegacyMediaControl) {
            owner = next
        }

        @Synchronized
        internal fun release(previous: LegacyMediaControl) {
            // Only the current owner can clear the slot, so an older instance closing never
            // unhooks a newer one.
            if (owner === previous) owner = null
        }
    }
}
