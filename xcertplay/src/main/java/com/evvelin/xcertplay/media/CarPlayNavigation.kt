/*
 * Immutable snapshot of navigation guidance. When inactive, it carries only routeState, with empty
 * roads and null maneuver and distance fields.
 */
package com.evvelin.xcertplay.media

data class CarPlayNavigation(
    val routeState: Int? = null,
    val active: Boolean = false,
    val maneuverIndex: Int? = null,
    val appleType: Int? = null,
    val drivingSide: Int? = null,
    val currentRoad: String = "",
    val afterRoad: String = "",
    val road: String = "",
    val distanceMeters: Int? = null,
    val remainingMeters: Long? = null,
    val remainingSeconds: Long? = null,
    val arrivalEpochSeconds: Long? = null,
)
