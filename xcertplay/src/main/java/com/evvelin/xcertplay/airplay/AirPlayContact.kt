package com.evvelin.xcertplay.airplay

/**
 * One touch contact; x and y are normalised to 0..1 of the screen.
 */
data class AirPlayContact(val id: Int, val x: Double, val y: Double, val down: Boolean)
