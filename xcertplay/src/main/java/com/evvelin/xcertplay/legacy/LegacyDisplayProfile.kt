/*
 * Works out frame sizes for the legacy rendering path and can confirm a larger size against a
 * hardware H.264 decoder. plan reads the display sizes and passes them to calculate, which builds
 * a primary profile capped at 1280x720 and an optional detail profile capped at 1920x1080. select
 * returns the primary profile unless NATIVE_DETAIL is requested and a detail profile exists. In
 * that case it runs a probe, either a real MediaCodec configure/start or an injected function, and
 * falls back to the primary profile with a reason when the probe fails. applyBufferSize then sizes
 * a SurfaceTexture to the profile that was chosen.
 */
package com.evvelin.xcertplay.legacy

import android.graphics.Point
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Display
import android.view.Surface
import com.evvelin.xcertplay.media.LegacyCodecFactory
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.min

/**
 * Sizing policy for the legacy rendering path. The primary profile fits the
 * visible app geometry within 1280x720. An optional higher-detail profile (up to
 * 1920x1080) is scaled by the physical-size hint and is only used after a
 * hardware-decoder probe accepts it.
 */
internal object LegacyDisplayProfile {
    data class Profile(
        val width: Int,
        val height: Int,
        val fps: Int = 30,
    ) {
        init {
            // The fit helper always produces even values of at least 2, so profiles built by
            // calculate never trip this check.
            require(width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0)
        }
    }

    enum class Preference {
        /** Prefer the largest conservative geometry that fits the visible app view. */
        APP_PIXELS,

        /** Prefer physical detail after a real hardware-decoder probe passes. */
        NATIVE_DETAIL,
    }

    /** A data-only sizing decision. */
    data class Plan(
        val primary: Profile,
        val nativeDetail: Profile?,
    )

    data class Selection(
        val profile: Profile,
        val fallbackReason: String? = null,
        val codecName: String? = null,
    )

    data class ProbeResult(
        val supported: Boolean,
        val codecName: String? = null,
        val reason: String? = null,
    )

    data class PixelSize(val width: Int, val height: Int) {
        internal val valid: Boolean get() = width > 0 && height > 0
    }

    fun plan(
        display: Display,
        windowWidth: Int,
        windowHeight: Int,
        physicalSizeHint: PixelSize? = null,
    ): Plan {
        val size = Point()
        @Suppress("DEPRECATION")
        display.getSize(size)
        val real = Point()
        @Suppress("DEPRECATION")
        display.getRealSize(real)
        return calculate(
            window = PixelSize(windowWidth, windowHeight),
            display = PixelSize(size.x, size.y),
            real = PixelSize(real.x, real.y),
            physicalSizeHint = physicalSizeHint,
        )
    }

    /** Pure policy helper, independent of the Android display APIs. */
    internal fun calculate(
        window: PixelSize,
        display: PixelSize,
        real: PixelSize,
        physicalSizeHint: PixelSize? = null,
    ): Plan {
        // The basis is the first valid size in the order window, display, real; if none is valid
        // it is 1280x720. Example: a 2400x1080 window fits to scale min(1, 1280/2400, 720/1080) =
        // 0.533, giving 1280x576.
        val basis = listOf(window, display, real).firstOrNull { it.valid } ?: PixelSize(1280, 720)
        val primary = fit(basis.width.toDouble(), basis.height.toDouble(), 1280, 720)
        val systemSize = when {
            real.valid -> real
            display.valid -> display
            else -> basis
        }
        // The hint is rotated to match the system orientation. For example, a 1440x3200 hint on a
        // landscape 2400x1080 system becomes 3200x1440.
        val hint = physicalSizeHint?.takeIf { it.valid }?.let { hint ->
            val hintLandscape = hint.width >= hint.height
            val systemLandscape = systemSize.width >= systemSize.height
            if (hintLandscape == systemLandscape) hint else PixelSize(hint.height, hint.width)
        }
        val targetScale = if (hint == null) {
            1.0
        } else {
            // The smaller axis ratio is used and is never below 1, so detail never shrinks below
            // the basis. Example: 3200/2400 and 1440/1080 both give 1.333, which scales the basis
            // to 3200x1440; fitting that to 1920x1080 gives 1920x864.
            min(hint.width.toDouble() / systemSize.width.toDouble(),
                hint.height.toDouble() / systemSize.height.toDouble()).coerceAtLeast(1.0)
        }
        val detail = fit(
            basis.width.toDouble() * targetScale,
            basis.height.toDouble() * targetScale,
            1920,
            1080,
        )
        // Detail is kept only when it is larger on some axis. A 1280x720 basis with no hint yields
        // 1280x720 for both profiles, so nativeDetail is null.
        return Plan(primary, detail.takeIf { it.width > primary.width || it.height > primary.height })
    }

    /** Runtime wrapper: may instantiate a codec to probe the native detail profile. */
    fun select(
        plan: Plan,
        preference: Preference = Preference.APP_PIXELS,
        surface: Surface? = null,
    ): Selection = select(plan, preference) { candidate ->
        surface?.takeIf { it.isValid }?.let { probeHardwareH264(candidate, it) }
            ?: ProbeResult(false, reason = "解码 Surface 尚未就绪")
    }

    /** Selection core with an injectable probe. */
    internal fun select(
        plan: Plan,
        preference: Preference,
        probe: (Profile) -> ProbeResult,
    ): Selection {
        val detail = plan.nativeDetail
        // With APP_PIXELS or no detail profile, no probe runs at all.
        if (preference == Preference.APP_PIXELS || detail == null) return Selection(plan.primary)

        // Any throwable from the probe, including an injected one, becomes an unsupported result,
        // so select never throws because of the probe.
        val result = try {
            probe(detail)
        } catch (error: Throwable) {
            ProbeResult(false, reason = "H.264 探测失败：${error.javaClass.simpleName}")
        }
        return if (result.supported) Selection(detail, codecName = result.codecName)
        else Selection(
            plan.primary,
            fallbackReason = "${detail.width}×${detail.height} 未通过硬解探测，回退到 ${plan.primary.width}×${plan.primary.height}：${result.reason ?: "解码器不可用"}",
        )
    }

    /** Sizes the SurfaceTexture buffer to the selected profile. */
    fun applyBufferSize(texture: SurfaceTexture, profile: Profile) {
        texture.setDefaultBufferSize(profile.width, profile.height)
    }

    private fun fit(
        width: Double,
        height: Double,
        maximumLong: Int,
        maximumShort: Int,
    ): Profile {
        val landscape = width >= height
        val maxWidth = if (landscape) maximumLong else maximumShort
        val maxHeight = if (landscape) maximumShort else maximumLong
        // The scale is capped at 1.0, so inputs smaller than the maximum are never enlarged.
        val scale = min(1.0, min(maxWidth / width, maxHeight / height))
        return Profile(fitEven(scale, width, maxWidth), fitEven(scale, height, maxHeight))
    }

    private fun fitEven(scale: Double, value: Double, maximum: Int): Int =
        (ceil(value * scale / 2.0).toInt() * 2).coerceIn(2, maximum)

    /**
     * Real MediaCodec probe: a short configure/start on each vendor H.264 decoder,
     * skipping software codecs.
     */
    private fun probeHardwareH264(profile: Profile, surface: Surface): ProbeResult {
        // Names are dropped by a case-insensitive prefix match, or when they contain ".sw.", which
        // leaves only the names treated here as vendor decoders.
        val candidates = LegacyCodecFactory.names(MediaFormat.MIMETYPE_VIDEO_AVC, false)
            .filterNot { name ->
                val n = name.lowercase(Locale.US)
                n.startsWith("omx.google.") ||
                    n.startsWith("c2.android.") ||
                    n.startsWith("omx.ffmpeg.") ||
                    n.startsWith("omx.pv.") ||
                    n.contains(".sw.")
            }
        if (candidates.isEmpty()) return ProbeResult(false, reason = "未找到厂商 H.264 硬件解码器")

        var lastReason = "解码器不接受此尺寸"
        // The first codec that both configures and starts wins. If every codec fails, the reason
        // reported is the failure of the last one tried.
        for (name in candidates) {
            var codec: MediaCodec? = null
            try {
                val format = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC,
                    profile.width,
                    profile.height,
                ).apply {
                    setInteger(MediaFormat.KEY_FRAME_RATE, profile.fps)
                    // The input buffer limit is set to one byte per pixel of the profile.
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, profile.width * profile.height)
                }
                codec = MediaCodec.createByCodecName(name)
                codec.configure(format, surface, null, 0)
                codec.start()
                // Returning from inside try still runs finally, so the probe codec is stopped and
                // released; only its name is handed back.
                return ProbeResult(true, codecName = name)
            } catch (error: Throwable) {
                lastReason = "$name: ${error.javaClass.simpleName}"
            } finally {
                // Each cleanup call is wrapped separately so that a failing stop, for example on a
                // codec that never started, does not skip release.
                runCatching { codec?.stop() }
                runCatching { codec?.release() }
            }
        }
        return ProbeResult(false, reason = lastReason)
    }
}
