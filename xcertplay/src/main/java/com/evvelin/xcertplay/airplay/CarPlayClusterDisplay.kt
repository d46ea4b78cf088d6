package com.evvelin.xcertplay.airplay

import kotlin.math.min

/**
 * Display configuration for the CarPlay instrument-cluster stream.
 */
object CarPlayClusterDisplay {
    /** Default percentage of the panel height that is streamed. */
    const val STREAM_SCALE_PERCENT = 83

    /** Physical width reported for the cluster; the physical height follows the stream's aspect ratio. */
    private const val WIDTH_PHYSICAL_MM = 292

    const val MAP_URL = "maps:/car/instrumentcluster/map"

    enum class Content(val url: String) {
        MAP(MAP_URL),
        TURN_CARD("maps:/car/instrumentcluster/instructioncard"),
        INSTRUMENTS("maps:/car/instrumentcluster");
    }

    /**
     * Rounds to the nearest multiple of 8, but never below 8.
     */
    private fun roundTo8(value: Double): Int =
        ((Math.round(value / 8.0) * 8).toInt()).coerceAtLeast(8)

    /**
     * Shift of the marker per step, in percent of the frame.
     */
    const val MARKER_STEP_PERCENT = 10

    private const val MARKER_MARGIN = 5.0

    /**
     * Centre of the safe area, shifted by MARKER_STEP_PERCENT per step, with steps clamped to ±4
     * and ±3, then kept 5% inside each frame edge.
     */
    fun markerPercent(horizontalStep: Int, verticalStep: Int): Pair<Double, Double> {
        val horizontal = (100 + SAFE_AREA_PERCENT.left - SAFE_AREA_PERCENT.right) / 2.0 +
            horizontalStep.coerceIn(-4, 4) * MARKER_STEP_PERCENT
        val vertical = (100 + SAFE_AREA_PERCENT.top - SAFE_AREA_PERCENT.bottom) / 2.0 +
            verticalStep.coerceIn(-3, 3) * MARKER_STEP_PERCENT
        return horizontal.coerceIn(MARKER_MARGIN, 100.0 - MARKER_MARGIN) to
            vertical.coerceIn(MARKER_MARGIN, 100.0 - MARKER_MARGIN)
    }

    // Safe area of the cluster as insets in percent of the frame.
    val SAFE_AREA_PERCENT = AirPlayInsets(16, 25, 35, 36)
    /**
     * These ranges match the clamps in markerPercent; steps beyond them change nothing.
     */
    val horizontalSteps = -4..4
    val verticalSteps = -3..3
    val scalePresets = listOf(100, STREAM_SCALE_PERCENT, 67)

    fun config(
        widthPixels: Int,
        heightPixels: Int,
        scalePercent: Int = STREAM_SCALE_PERCENT,
        horizontalStep: Int = 0,
        verticalStep: Int = 0,
        content: Content = Content.MAP,
    ): AirPlayDisplayConfig {
        // Example: a 1920x720 panel at 83% gives height roundTo8(597.6) = 600 and width 1600.
        val scale = scalePercent.coerceIn(25, 100)
        val height = roundTo8(heightPixels * scale / 100.0)
        // Keep the panel's aspect ratio at the scaled height.
        val width = roundTo8(height.toDouble() * widthPixels.toDouble() / heightPixels.toDouble())
        // For 1600x600 this is 292 * 600 / 1600 = 109.5, rounded to 110 mm.
        val physicalHeightMm =
            Math.round((WIDTH_PHYSICAL_MM.toDouble() * height.toDouble()) / width.toDouble()).toInt()
        return AirPlayDisplayConfig(
            width = width,
            height = height,
            physicalWidthMm = WIDTH_PHYSICAL_MM,
            physicalHeightMm = physicalHeightMm,
            fps = FPS,
            0,
            safeArea = safeArea(width, height, horizontalStep, verticalStep),
            outputEnabled = true,
            rendererUrl = content.url,
            rotation = 0,
        )
    }

    private fun safeArea(
        width: Int,
        height: Int,
        horizontalStep: Int,
        verticalStep: Int,
    ): AirPlayInsets {
        val (markerX, markerY) = markerPercent(horizontalStep, verticalStep)
        // Half-size of the safe box is the configured half-size, shrunk so a box centred on the
        // marker stays inside the frame.
        val x = min((100 - SAFE_AREA_PERCENT.left - SAFE_AREA_PERCENT.right) / 2.0, min(markerX, 100.0 - markerX))
        val y = min((100 - SAFE_AREA_PERCENT.top - SAFE_AREA_PERCENT.bottom) / 2.0, min(markerY, 100.0 - markerY))
        // Each inset is the distance from a frame edge to that box, truncated to whole pixels.
        return AirPlayInsets(
            left = (width * (markerX - x) / 100.0).toInt(),
            right = (width * (100.0 - markerX - x) / 100.0).toInt(),
            top = (height * (markerY - y) / 100.0).toInt(),
            bottom = (height * (100.0 - markerY - y) / 100.0).toInt(),
        )
    }

    private const val FPS = 30
}
