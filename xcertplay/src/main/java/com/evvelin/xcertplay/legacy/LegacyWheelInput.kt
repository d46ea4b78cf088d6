/*
 * Immutable value pairing a source tag with a key code; long press defaults to false.
 */
package com.evvelin.xcertplay.legacy

data class LegacyWheelInput(
    val source: String,
    val keyCode: Int,
    val longPress: Boolean = false,
) {
    /**
     * Named source tags, though the source field accepts any string.
     */
    companion object {
        const val ANDROID = "ANDROID"
        const val ECARX = "ECARX"
    }
}
