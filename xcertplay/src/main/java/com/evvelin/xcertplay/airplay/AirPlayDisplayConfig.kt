package com.evvelin.xcertplay.airplay

/**
 * One display the head unit offers the phone. The main screen is described by its pixel size and
 * frame rate alone; the cluster display also gives its physical size, safe area and renderer.
 */
class AirPlayDisplayConfig(
    val width: Int,
    val height: Int,
    val physicalWidthMm: Int,
    val physicalHeightMm: Int,
    val fps: Int,
    val features: Int,
    val safeArea: AirPlayInsets? = null,
    val outputEnabled: Boolean = true,
    val rendererUrl: String? = null,
    val rotation: Int = 0,
) {
    constructor(widthPixels: Int, heightPixels: Int, fps: Int) :
        this(widthPixels, heightPixels, 0, 0, fps, 0)
}
