@file:JvmName("CarPlayControllerKt")

package com.evvelin.xcertplay.orchestration

/**
 * A wireless handoff counts as in progress once it was requested or while the
 * tunnel or the session is active.
 */
fun isWirelessHandoffInProgress(
    handoffRequested: Boolean,
    tunnelActive: Boolean,
    sessionActive: Boolean,
): Boolean = handoffRequested || tunnelActive || sessionActive

/**
 * A requested handoff completes when the tunnel is ready, or when a rendered
 * frame is allowed, the bootstrap is authenticated and the frame is verified
 * as belonging to the current session.
 */
fun canCompleteWirelessHandoff(
    handoffRequested: Boolean,
    tunnelReady: Boolean,
    allowRenderedFrame: Boolean,
    bootstrapAuthenticated: Boolean,
    verifiedCurrentSessionFrame: Boolean,
): Boolean =
    handoffRequested && (tunnelReady || (allowRenderedFrame && bootstrapAuthenticated && verifiedCurrentSessionFrame))

/** Bluetooth metadata is retained while rendered frames are allowed but the tunnel is not yet ready. */
fun retainWirelessBluetoothMetadata(allowRenderedFrame: Boolean, tunnelReady: Boolean): Boolean =
    allowRenderedFrame && !tunnelReady
