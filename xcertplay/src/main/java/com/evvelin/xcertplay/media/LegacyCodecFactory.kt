package com.evvelin.xcertplay.media

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.view.Surface

/**
 * Finds and starts codecs through the API 16 MediaCodecList calls, which the API 19 head units
 * have.
 */
internal object LegacyCodecFactory {
    /**
     * Names of the listed codecs of one direction that handle the MIME type, in list order.
     */
    @Suppress("DEPRECATION")
    fun names(mime: String, encoder: Boolean): List<String> =
        (0 until MediaCodecList.getCodecCount()).map(MediaCodecList::getCodecInfoAt)
            .filter { info -> info.isEncoder == encoder && info.supportedTypes.any { it.equals(mime, true) } }
            .map { it.name }

    /**
     * Configures and starts the first listed codec that accepts the format, or throws the last
     * failure. A codec that fails part-way is released here, since the caller never holds it.
     */
    fun start(mime: String, encoder: Boolean, format: MediaFormat, surface: Surface? = null): MediaCodec {
        var failure: Exception = IllegalStateException("No ${if (encoder) "encoder" else "decoder"} for $mime")
        for (name in names(mime, encoder)) {
            var codec: MediaCodec? = null
            try {
                codec = MediaCodec.createByCodecName(name)
                codec.configure(format, surface, null, if (encoder) MediaCodec.CONFIGURE_FLAG_ENCODE else 0)
                codec.start()
                return codec
            } catch (error: Exception) {
                failure = error
                release(codec)
            }
        }
        throw failure
    }

    /**
     * Stops and releases; null is ignored and nothing is thrown, so finally blocks can call it.
     */
    fun release(codec: MediaCodec?) {
        if (codec == null) return
        runCatching { codec.stop() }
        runCatching { codec.release() }
    }
}
