/*
 * Tears down Bluetooth audio profiles toward one bonded phone, walking the profiles chosen for the
 * running API level one at a time on a background thread. For each profile it resolves the profile
 * id, requests a profile proxy, waits for the asynchronous service callback through
 * PendingProfile, then checks the connection state and calls the proxy's disconnect method.
 * PendingProfile makes sure each proxy is closed by exactly one party, whether the callback
 * arrives before, during or after the wait. The caller's isCurrent check is re-read before every
 * profile and again just before disconnecting.
 */
package com.evvelin.xcertplay.legacy

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Looper
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Disconnects the verified phone's Bluetooth audio profiles; only API 19 and API 29 are handled.
@SuppressLint("MissingPermission")
object LegacyBluetoothAudioHandoff {
    /**
     * Upper bound on the wait for each profile's proxy callback, so a run on API 19 with four
     * profiles can block for roughly four seconds.
     */
    private const val PROFILE_WAIT_MS = 1_000L

    /**
     * fieldName is the name of the static int field on BluetoothProfile that is read reflectively
     * to get the profile id.
     */
    enum class Profile(
        val fieldName: String,
    ) {
        A2DP("A2DP"),
        HFP("HEADSET"),
        A2DP_SINK("A2DP_SINK"),
        HFP_CLIENT("HEADSET_CLIENT");
    }

    data class Result(
        val profile: Profile,
        val outcome: Outcome,
    )

    /**
     * UNAVAILABLE covers a missing or duplicate profile id, a refused proxy request, and a missing
     * or non-boolean disconnect method. TIMEOUT means no proxy was received, even when the wait
     * ended early.
     */
    enum class Outcome {
        REQUESTED,
        REJECTED,
        NOT_CONNECTED,
        DISCONNECTING,
        UNAVAILABLE,
        TIMEOUT,
        CANCELLED,
        PERMISSION_DENIED,
        ERROR,
    }

    /**
     * Profiles to disconnect on the given API level: all of them on API 19, only the A2DP sink
     * on API 29, none elsewhere.
     */
    internal fun profilesForPlatform(sdkInt: Int): List<Profile> =
        when (sdkInt) {
            Build.VERSION_CODES.KITKAT -> Profile.entries
            Build.VERSION_CODES.Q -> listOf(Profile.A2DP_SINK)
            else -> emptyList()
        }

    /**
     * Every failed precondition returns an empty list. Otherwise there is one Result per attempted
     * profile, in order. Profiles in skipProfiles are dropped before any lookup, and an early
     * break leaves later profiles without a Result.
     */
    fun disconnectVerifiedPhone(
        context: Context,
        verifiedPhoneAddress: String,
        isCurrent: () -> Boolean,
        onDiagnostic: (String) -> Unit = {},
        skipProfiles: Set<Profile> = emptySet(),
    ): List<Result> {
        val supportedProfiles = profilesForPlatform(Build.VERSION.SDK_INT)
        if (supportedProfiles.isEmpty()) {
            report(onDiagnostic, "BT audio handoff skipped=platform api=${Build.VERSION.SDK_INT}")
            return emptyList()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Waiting for a profile proxy blocks, so the main thread is refused.
            report(onDiagnostic, "BT audio handoff skipped=main-thread")
            return emptyList()
        }

        // checkBluetoothAddress accepts only uppercase hex, so "aa:bb:cc:dd:ee:ff" would be
        // rejected without this step.
        val address = verifiedPhoneAddress.uppercase(Locale.US)
        if (!BluetoothAdapter.checkBluetoothAddress(address) || !isCurrent()) {
            report(onDiagnostic, "BT audio handoff skipped=invalid-or-stale-target")
            return emptyList()
        }
        val adapter: BluetoothAdapter
        val targetDevice: BluetoothDevice
        try {
            adapter = BluetoothAdapter.getDefaultAdapter()
                ?: run {
                    report(onDiagnostic, "BT audio handoff skipped=no-adapter")
                    return emptyList()
                }
            if (!adapter.isEnabled) {
                report(onDiagnostic, "BT audio handoff skipped=adapter-off")
                return emptyList()
            }
            // Use the platform's bonded-device snapshot rather than constructing a device
            // from an unverified address. The later API calls receive only this object.
            targetDevice = adapter.bondedDevices
                .firstOrNull { it.address.equals(address, ignoreCase = true) }
                ?: run {
                    report(onDiagnostic, "BT audio handoff skipped=target-not-bonded")
                    return emptyList()
                }
        } catch (_: SecurityException) {
            // The Bluetooth permission may be missing.
            report(onDiagnostic, "BT audio handoff skipped=permission-denied")
            return emptyList()
        }

        val results = mutableListOf<Result>()
        // If two entries resolve to the same id, the second is reported UNAVAILABLE rather than
        // requesting a second proxy, because add returns false for the repeat.
        val attemptedProfileIds = mutableSetOf<Int>()
        for (profile in supportedProfiles.filterNot { it in skipProfiles }) {
            // An interrupt restored by the InterruptedException branch below is seen here, which
            // ends the loop.
            if (!isCurrent() || Thread.currentThread().isInterrupted) break
            // Profile ids are resolved by name since not every constant exists on every API level.
            val profileId = try {
                BluetoothProfile::class.java.getField(profile.fieldName).getInt(null)
            } catch (_: ReflectiveOperationException) {
                null
            } catch (_: SecurityException) {
                null
            }
            if (profileId == null || !attemptedProfileIds.add(profileId)) {
                results += Result(profile, Outcome.UNAVAILABLE)
                report(onDiagnostic, "BT audio profile=${profile.name} result=UNAVAILABLE")
                continue
            }

            // The close callback lets PendingProfile release a proxy it refuses or one that
            // arrives after the wait, using this iteration's id.
            val pending = PendingProfile { proxy -> closeProfile(adapter, profileId, profile, onDiagnostic, proxy) }
            val listener = object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(
                    profile: Int,
                    proxy: BluetoothProfile,
                ) {
                    // A proxy for another profile id is closed at once, and the wait is released
                    // with no value. await then returns null, which gives TIMEOUT without waiting
                    // the full second.
                    if (profile != profileId) {
                        try {
                            adapter.closeProfileProxy(profile, proxy)
                        } catch (_: RuntimeException) {
                        }
                        pending.unavailable()
                    } else {
                        pending.offer(proxy)
                    }
                }

                override fun onServiceDisconnected(profile: Int) {
                    // Releases the wait. If no proxy was stored yet, await returns null.
                    if (profile == profileId) pending.unavailable()
                }
            }
            val result = try {
                val request = adapter.getProfileProxy(context.applicationContext, listener, profileId)
                // False means no callback is expected. cancel marks the pending slot finished, so
                // any proxy that still shows up is closed by offer.
                if (!request) {
                    pending.cancel()
                    Result(profile, Outcome.UNAVAILABLE)
                } else {
                    val proxy = pending.await(PROFILE_WAIT_MS)
                    if (proxy == null) {
                        Result(profile, Outcome.TIMEOUT)
                    } else {
                        try {
                            disconnectProfile(profile, proxy, targetDevice, isCurrent) {
                                report(onDiagnostic, it)
                            }
                        } finally {
                            // The proxy is closed whether disconnectProfile returns or throws.
                            closeProfile(adapter, profileId, profile, onDiagnostic, proxy)
                        }
                    }
                }
            } catch (_: SecurityException) {
                pending.cancel()
                Result(profile, Outcome.PERMISSION_DENIED)
            } catch (_: InterruptedException) {
                pending.cancel()
                // Restores the interrupt flag cleared by await so that the loop check can stop the
                // remaining profiles.
                Thread.currentThread().interrupt()
                Result(profile, Outcome.CANCELLED)
            } catch (error: RuntimeException) {
                // One failing profile does not stop the remaining ones.
                pending.cancel()
                report(onDiagnostic, "BT audio profile=${profile.name} exception=${error.javaClass.simpleName}")
                Result(profile, Outcome.ERROR)
            }
            results += result
            report(onDiagnostic, "BT audio profile=${profile.name} result=${result.outcome}")
        }
        return results
    }

    private fun closeProfile(
        adapter: BluetoothAdapter,
        profileId: Int,
        profile: Profile,
        onDiagnostic: (String) -> Unit,
        proxy: BluetoothProfile,
    ) {
        try {
            adapter.closeProfileProxy(profileId, proxy)
        } catch (error: RuntimeException) {
            report(onDiagnostic, "BT audio profile=${profile.name} closeError=${error.javaClass.simpleName}")
        }
    }

    internal fun disconnectProfile(
        profile: Profile,
        proxy: BluetoothProfile,
        target: BluetoothDevice,
        isCurrent: () -> Boolean,
        report: (String) -> Unit,
    ): Result {
        if (!isCurrent()) return Result(profile, Outcome.CANCELLED)
        return try {
            // STATE_DISCONNECTED and any unexpected state both map to NOT_CONNECTED.
            when (proxy.getConnectionState(target)) {
                BluetoothProfile.STATE_DISCONNECTING ->
                    // Already tearing down; no request is needed.
                    return Result(profile, Outcome.DISCONNECTING)
                BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING -> Unit
                else -> return Result(profile, Outcome.NOT_CONNECTED)
            }

            // disconnect() is not part of the public SDK, so it is looked up reflectively.
            val disconnect = proxy.javaClass.getMethod("disconnect", BluetoothDevice::class.java)
            // The result of invoke is compared with true, so only a method returning primitive
            // boolean is accepted.
            if (disconnect.returnType != Boolean::class.javaPrimitiveType) {
                return Result(profile, Outcome.UNAVAILABLE)
            }
            // Do not issue a side-effecting platform tear-down after the session closed.
            if (!isCurrent()) return Result(profile, Outcome.CANCELLED)
            Result(
                profile,
                if (disconnect.invoke(proxy, target) == true) Outcome.REQUESTED else Outcome.REJECTED,
            )
        } catch (_: NoSuchMethodException) {
            // The proxy may not expose disconnect().
            Result(profile, Outcome.UNAVAILABLE)
        } catch (_: SecurityException) {
            Result(profile, Outcome.PERMISSION_DENIED)
        } catch (error: Exception) {
            // Only the exception class is reported, never its message.
            val cause = if (error is InvocationTargetException) {
                // Method.invoke wraps anything thrown by disconnect, so it is unwrapped first.
                // This way a SecurityException raised inside still maps to PERMISSION_DENIED.
                error.targetException
            } else {
                error
            }
            report("BT audio profile=${profile.name} exception=${cause.javaClass.simpleName}")
            Result(profile, if (cause is SecurityException) {
                Outcome.PERMISSION_DENIED
            } else {
                Outcome.ERROR
            })
        }
    }

    /**
     * A proxy has exactly one owner across every terminal edge, including a callback that
     * arrives just as the wait expires. Whoever receives the reference closes it.
     */
    internal class PendingProfile(private val close: (BluetoothProfile) -> Unit) {
        /**
         * Guards value and finished together, while the latch signals readiness separately.
         */
        private val lock = Any()
        private val ready = CountDownLatch(1)
        private var value: BluetoothProfile? = null
        /**
         * Set once await or cancel has claimed the slot. After that no one reads value, so offer
         * must close what it receives.
         */
        private var finished = false

        fun offer(proxy: BluetoothProfile) {
            val closeNow = synchronized(lock) {
                when {
                    finished -> true
                    // A different proxy must not overwrite the held reference; it is closed instead.
                    value != null && value !== proxy -> true
                    else -> {
                        // Counting down here wakes a waiting await. Offering the same proxy twice
                        // just stores it again.
                        value = proxy
                        ready.countDown()
                        false
                    }
                }
            }
            // The proxy is closed outside the lock, so the platform call never runs while holding
            // it.
            if (closeNow) close(proxy)
        }

        /**
         * Only releases the latch. A proxy that was already stored stays and is still returned by
         * await.
         */
        fun unavailable() = ready.countDown()

        fun await(timeoutMs: Long): BluetoothProfile? {
            // False means the wait timed out. A proxy can still have been stored between the
            // timeout and taking the lock.
            val connected = ready.await(timeoutMs, TimeUnit.MILLISECONDS)
            val proxy = synchronized(lock) {
                finished = true
                value.also { value = null }
            }
            if (!connected) {
                // On timeout, the await caller owns any proxy that raced in and must close it,
                // because finished now makes later offers close their own.
                proxy?.let(close)
                return null
            }
            return proxy
        }

        fun cancel() {
            // Claims the slot like await does. The latch is then released in case another thread
            // is waiting.
            val proxy = synchronized(lock) {
                finished = true
                value.also { value = null }
            }
            ready.countDown()
            proxy?.let(close)
        }
    }

    private fun report(
        onDiagnostic: (String) -> Unit,
        message: String,
    ) {
        // A throwing diagnostic callback is swallowed, so logging can never abort the handoff or
        // skip closing a proxy.
        runCatching { onDiagnostic(message) }
    }
}
