/*
 * Edge insets of a display, used as the cluster display's safe area.
 */
package com.evvelin.xcertplay.airplay

data class AirPlayInsets(val left: Int, val right: Int, val top: Int, val bottom: Int)
