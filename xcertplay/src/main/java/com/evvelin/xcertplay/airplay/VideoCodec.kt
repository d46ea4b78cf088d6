/*
 * Video codecs a screen stream can use. H264 is the only one.
 */
package com.evvelin.xcertplay.airplay

enum class VideoCodec {
    H264,
}
