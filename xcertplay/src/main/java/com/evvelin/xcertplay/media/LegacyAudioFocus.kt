/*
 * Keeps a set of AudioTrack instances, each tied to a channel, and sets their stereo volume from
 * legacy AudioManager focus. Each add or remove works out the single main focus request to hold,
 * by priority phone, then media, then navigation or assistant. When navigation is routed to stream
 * 12, it takes a second focus request of its own while navigation is active. Focus callbacks are
 * posted to the main looper and run under the same instance lock as the public methods, so all
 * state changes share one monitor. Every change ends in applyAll, which multiplies each track's
 * user volume by a focus scale.
 */
package com.evvelin.xcertplay.media

import android.content.Context
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.Closeable
import kotlin.math.abs

/**
 * When enabled is false or context is null, no focus is ever requested and tracks play at their
 * user volume; report gets every diagnostic message, and anything it throws is swallowed.
 */
internal class LegacyAudioFocus(
    context: Context?,
    private val enabled: Boolean,
    private val report: (String) -> Unit,
) : Closeable {
    private val manager = context?.applicationContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * Insertion order fixes the order in which applyAll updates tracks; the channel selects both
     * the user volume and the focus priority.
     */
    private val tracks = LinkedHashMap<AudioTrack, AudioChannel>()
    /**
     * The route given to addRouted, which may differ from track.streamType; only tracks routed to
     * stream 12 fall under navigation focus.
     */
    private val trackStreams = HashMap<AudioTrack, Int>()
    /**
     * Priority of the main focus request now held (3, 1 or 2), or null when none is held.
     */
    private var requested: Int? = null
    private var mainScale = 1f
    private var mediaVolume = 1f
    private var navigationVolume = 1f
    private var mainGranted = false
    private var navigationListener: AudioManager.OnAudioFocusChangeListener? = null
    private var navigationScale = 0f
    private var navigationGranted = false
    private var navigationAttempted = false
    private var navigationActive = false
    /**
     * Raised on every navigation request and stop, so callbacks from a listener that has since
     * been replaced are dropped.
     */
    private var navigationEpoch = 0L
    /**
     * Set on a hard loss while navigation focus is required; it mutes every track and blocks new
     * navigation requests until a gain clears it.
     */
    private var externalLoss = false
    private var closed = false
    private val main = Handler(Looper.getMainLooper())

    // Navigation needs its own focus only when it is routed to legacy stream 12.
    val requiresNavigationFocus = enabled && manager != null &&
        LegacyAudioRouting.candidates(AudioChannel.NAVIGATION).firstOrNull()?.legacyStreamType == 12
    var navigationFocusChanged: ((Boolean) -> Unit)? = null
    /**
     * Runs 350 ms after navigation turns inactive; it checks navigationActive again, so navigation
     * that becomes active again within that window keeps its focus.
     */
    private val finishNavigation = Runnable {
        synchronized(this) {
            if (!closed && !navigationActive) {
                stopNavigation()
                applyAll()
            }
        }
    }
    /**
     * On a hard loss this also drops navigation focus but leaves navigationAttempted set, so
     * refreshNavigation does not request again until a later stopNavigation clears the flag.
     */
    private val listener = AudioManager.OnAudioFocusChangeListener { change ->
        main.post {
            synchronized(this) {
                if (!closed) {
                    mainScale = focusScale(change)
                    // A positive scale does not count as granted while no main request is held.
                    mainGranted = mainScale > 0f && requested != null
                    if (requiresNavigationFocus) {
                        if (isGain(change)) {
                            externalLoss = false
                        } else if (isHardLoss(change)) {
                            externalLoss = true
                            stopNavigation()
                            navigationAttempted = true
                        }
                        navigationFocusChanged?.invoke(navigationGranted && !externalLoss)
                    }
                    diagnostic("Audio focus change=$change scale=$mainScale tracks=${tracks.size}")
                    applyAll()
                }
            }
        }
    }

    fun add(track: AudioTrack, channel: AudioChannel) = addRouted(track, channel, track.streamType)

    @Synchronized
    fun addRouted(track: AudioTrack, channel: AudioChannel, stream: Int) {
        if (closed) return
        tracks[track] = channel
        trackStreams[track] = stream
        // Volume is set before any request, so a new track starts at the current scale; in bypass
        // mode that is its plain user volume.
        applyVolume(track)
        if (!enabled || manager == null) {
            diagnostic("Audio focus bypass enabled=$enabled manager=${manager != null} channel=$channel")
            return
        }
        refresh()
    }

    @Synchronized
    fun remove(track: AudioTrack) {
        trackStreams.remove(track)
        // An unknown track changes nothing and triggers no refresh.
        if (tracks.remove(track) != null && enabled && manager != null) refresh()
    }

    @Synchronized
    fun setVolumes(media: Float, navigation: Float) {
        if (closed) return
        // NaN and infinities fail the abs comparison and become 1; finite values are clamped, for
        // example 1.5 to 1 and -0.3 to 0.
        fun Float.sanitize() = if (abs(this) <= Float.MAX_VALUE) coerceIn(0f, 1f) else 1f
        mediaVolume = media.sanitize()
        navigationVolume = navigation.sanitize()
        applyAll()
    }

    @Synchronized
    fun setNavigationActive(active: Boolean) {
        // Returns early unless the state actually changes.
        if (closed || !requiresNavigationFocus || navigationActive == active) return
        navigationActive = active
        main.removeCallbacks(finishNavigation)
        // Activation requests focus at once, while deactivation defers the release by 350 ms; the
        // removeCallbacks call above cancels any release still pending.
        if (active) refreshNavigation() else main.postDelayed(finishNavigation, 350)
        applyAll()
    }

    private fun refresh() {
        // Stream-12 navigation tracks are excluded so that they never drive the main request.
        val active = tracks.filterNot { (track, channel) ->
            requiresNavigationFocus && channel == AudioChannel.NAVIGATION &&
                trackStreams[track] == 12
        }.values
        // Focus priority: 3 phone, 1 media, 2 navigation or assistant.
        val next = when {
            active.contains(AudioChannel.PHONE) -> 3
            active.contains(AudioChannel.MEDIA) -> 1
            active.contains(AudioChannel.NAVIGATION) || active.contains(AudioChannel.ASSISTANT) -> 2
            else -> null
        }
        // Requests are only made when the priority changes; adding a second media track while
        // media focus is held skips this block.
        if (next != requested) {
            // A new main request first drops navigation focus; refreshNavigation below requests it
            // again if navigation is still active and eligible.
            if (next != null && requiresNavigationFocus) stopNavigation()
            if (requested != null) abandonMain()
            requested = next
            mainGranted = false
            if (next == null) mainScale = 1f
            else {
                val stream = if (next == 3) AudioManager.STREAM_VOICE_CALL
                else AudioManager.STREAM_MUSIC
                val gain = when (next) {
                    3 -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                    2 -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                    else -> AudioManager.AUDIOFOCUS_GAIN
                }
                var result: Int? = null
                try {
                    result = manager?.requestAudioFocus(listener, stream, gain)
                } catch (error: Exception) {
                    diagnostic("Audio focus error stage=request exception=${error.javaClass.simpleName}")
                }
                diagnostic("Audio focus request stream=$stream gain=$gain result=${result ?: -1} " +
                    "volume=${runCatching { manager?.getStreamVolume(stream) ?: -1 }.getOrDefault(-1)} " +
                    "max=${runCatching { manager?.getStreamMaxVolume(stream) ?: -1 }.getOrDefault(-1)}")
                // A failed or throwing request leaves result null, so the main scale drops to 0
                // until the listener reports a gain.
                mainGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                mainScale = if (mainGranted) 1f else 0f
                if (mainGranted && requiresNavigationFocus) externalLoss = false
            }
        }
        refreshNavigation()
        applyAll()
    }

    /**
     * Requires a navigation track routed to stream 12 and no phone or assistant track; otherwise
     * applyVolume mutes stream-12 navigation.
     */
    private fun navigationEligible() = tracks.any { (track, channel) ->
        channel == AudioChannel.NAVIGATION && trackStreams[track] == 12
    } && !tracks.values.contains(AudioChannel.PHONE) && !tracks.values.contains(AudioChannel.ASSISTANT)

    private fun refreshNavigation() {
        if (!requiresNavigationFocus) return
        if (!navigationActive || !navigationEligible()) return stopNavigation()
        // At most one request until stopNavigation clears navigationAttempted, and none while
        // externalLoss is set.
        if (navigationAttempted || externalLoss) return
        navigationAttempted = true
        val token = ++navigationEpoch
        val currentListener = AudioManager.OnAudioFocusChangeListener { change ->
            main.post {
                synchronized(this) {
                    // The token check drops callbacks from a listener that stopNavigation or a
                    // newer request has superseded.
                    if (!closed && token == navigationEpoch && navigationListener != null) {
                        navigationScale = focusScale(change)
                        navigationGranted = navigationScale > 0f
                        if (isGain(change)) {
                            externalLoss = false
                        } else if (isHardLoss(change)) {
                            externalLoss = true
                            stopNavigation()
                            navigationAttempted = true
                        }
                        navigationFocusChanged?.invoke(navigationGranted && !externalLoss)
                        diagnostic("Audio navigationFocus change=$change scale=$navigationScale")
                        applyAll()
                    }
                }
            }
        }
        navigationListener = currentListener
        var result: Int? = null
        try {
            result = manager?.requestAudioFocus(
                currentListener,
                12,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            )
        } catch (error: Exception) {
            diagnostic("Audio navigationFocus error stage=request exception=${error.javaClass.simpleName}")
        }
        navigationGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        navigationScale = if (navigationGranted) 1f else 0f
        if (navigationGranted) externalLoss = false
        // The observer hears the synchronous result at once, before any callback arrives.
        navigationFocusChanged?.invoke(navigationGranted)
        diagnostic("Audio navigationFocus request stream=12 gain=3 granted=$navigationGranted")
    }

    private fun stopNavigation() {
        main.removeCallbacks(finishNavigation)
        val current = navigationListener
        navigationListener = null
        // Raising the epoch before abandoning also voids callbacks that are already posted for the
        // old listener.
        navigationEpoch++
        navigationAttempted = false
        navigationGranted = false
        navigationScale = 0f
        // Sent even when no navigation listener was held.
        navigationFocusChanged?.invoke(false)
        current?.let {
            runCatching { manager?.abandonAudioFocus(it) }.onFailure { error ->
                diagnostic("Audio navigationFocus error stage=abandon exception=${error.javaClass.simpleName}")
            }
            diagnostic("Audio navigationFocus released")
        }
    }

    /**
     * A ducking loss scales to 0.2, so a media volume of 0.5 plays at 0.1; -5 and 5 count as full
     * scale only when navigation focus is required, and any change not listed gives 0.
     */
    private fun focusScale(change: Int) = when (change) {
        -5, 5 -> if (requiresNavigationFocus) 1f else 0f
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> 0.2f
        AudioManager.AUDIOFOCUS_GAIN -> 1f
        else -> 0f
    }

    private fun isGain(change: Int) = change == AudioManager.AUDIOFOCUS_GAIN ||
        (requiresNavigationFocus && change == 5)

    private fun isHardLoss(change: Int) = change == AudioManager.AUDIOFOCUS_LOSS ||
        change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT

    private fun applyAll() = tracks.keys.forEach(::applyVolume)

    private fun applyVolume(track: AudioTrack) {
        try {
            val channel = tracks[track]
            val user = when (channel) {
                AudioChannel.MEDIA -> mediaVolume
                AudioChannel.NAVIGATION -> navigationVolume
                else -> 1f
            }
            // Under externalLoss every track is muted. A stream-12 navigation track uses the
            // navigation scale if that focus is granted, else the main scale if main focus is
            // held, else 0. All other tracks use the main scale; for example, a navigation volume
            // of 0.8 with navigation focus granted plays at 0.8.
            val focus = when {
                requiresNavigationFocus && externalLoss -> 0f
                requiresNavigationFocus && channel == AudioChannel.NAVIGATION ->
                    when (trackStreams[track]) {
                        12 -> if (navigationEligible()) {
                            when {
                                navigationGranted -> navigationScale
                                requested != null && mainGranted -> mainScale
                                else -> 0f
                            }
                        } else 0f
                        else -> mainScale
                    }
                else -> mainScale
            }
            val gain = user * focus
            val result = track.setStereoVolume(gain, gain)
            // A failing setStereoVolume is only logged, and exceptions never leave this method.
            if (result != AudioTrack.SUCCESS) diagnostic("Audio focus volumeError result=$result")
        } catch (error: Exception) {
            diagnostic("Audio focus error stage=volume exception=${error.javaClass.simpleName}")
        }
    }

    private fun abandonMain() {
        try {
            manager?.abandonAudioFocus(listener)
        } catch (error: Exception) {
            diagnostic("Audio focus error stage=abandon exception=${error.javaClass.simpleName}")
        }
    }

    private fun diagnostic(message: String) {
        Log.i("DiPlay-Legacy", message)
        runCatching { report(message) }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        // Zeroing the scales and setting externalLoss before applyAll mutes every track before it
        // is forgotten.
        mainScale = 0f
        navigationScale = 0f
        externalLoss = true
        applyAll()
        tracks.clear()
        trackStreams.clear()
        // Runs after the maps are cleared; it still abandons any navigation listener and tells the
        // observer that navigation focus is gone.
        stopNavigation()
        if (requested != null) abandonMain()
        requested = null
        mainGranted = false
    }
}
