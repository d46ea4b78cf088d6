/*
 * Tracks one Bonjour-discovered endpoint and hands out numbered probe attempts against it. The
 * endpoint is filtered by normalized Bluetooth id. authenticationReady opens an epoch that allows
 * up to seven attempts, spaced 1500 ms after each finished one. finished only records results
 * whose epoch and endpoint are still current. Every public method synchronizes on the instance, so
 * discovery callbacks and the probing loop can share it.
 */
package com.evvelin.xcertplay.network

import java.net.InetAddress
import java.util.Locale

internal class CarPlayBonjourProbePlan(
        private val expectedBluetoothAddress: String?
) {
    private var endpoint: Pair<CarPlayBonjourEndpoint, InetAddress>? = null
    private var attempts = 0
    private var retryAt = 0L
    private var epoch = 0
    private var authenticated = false
    private var succeeded = false
    private var stopped = false

    data class Attempt(
            val endpoint: CarPlayBonjourEndpoint,
            val address: InetAddress,
            val epoch: Int,
            val number: Int
    )

    /**
     * Returns true only when the stored endpoint is replaced. An id that normalizes to null,
     * whether absent or malformed, never causes a rejection. So with "aa:bb:cc:dd:ee:ff" expected,
     * both "AABBCCDDEEFF" and an endpoint without an id are accepted.
     */
    @Synchronized fun discovered(value: CarPlayBonjourEndpoint, address: InetAddress): Boolean {
        if (stopped) return false
        val discoveredAddress = normalizeBluetoothId(value.bluetoothId)
        val expectedId = normalizeBluetoothId(expectedBluetoothAddress)
        if (discoveredAddress != null &&
                expectedId != null &&
                discoveredAddress != expectedId
        ) {
            return false
        }
        /**
         * A repeated announcement of the same endpoint leaves succeeded untouched, so a finished
         * success is not undone.
         */
        if (endpoint?.first == value) return false
        // Keep an endpoint that already matched the expected address over one without an id
        if (expectedId != null &&
                normalizeBluetoothId(endpoint?.first?.bluetoothId) == expectedId &&
                discoveredAddress == null
        ) {
            return false
        }
        /**
         * attempts and retryAt are kept, so a replacement endpoint uses the rest of the epoch's
         * attempt budget.
         */
        endpoint = value to address
        succeeded = false
        return true
    }

    @Synchronized fun removed(name: String) {
        if (endpoint?.first?.serviceName == name) endpoint = null
    }

    @Synchronized fun authenticationReady() {
        // Only the first call has effect. Raising the epoch makes any in-flight Attempt stale.
        if (stopped || authenticated) return
        authenticated = true
        epoch += 1
        attempts = 0
        succeeded = false
        retryAt = 0L
    }

    @Synchronized fun stop() {
        stopped = true
        endpoint = null
    }

    /**
     * Attempt numbers start at 1, and no attempt is given after the seventh. For example, after
     * finished at now=1000, this returns null until now reaches 2500.
     */
    @Synchronized fun next(now: Long): Attempt? {
        val current = endpoint ?: return null
        if (stopped ||
                succeeded ||
                attempts >= 7 ||
                now < retryAt
        ) {
            return null
        }
        return Attempt(current.first, current.second, epoch, ++attempts)
    }

    @Synchronized fun isCurrent(attempt: Attempt): Boolean =
        !stopped && epoch == attempt.epoch && endpoint?.first == attempt.endpoint

    @Synchronized fun finished(attempt: Attempt, success: Boolean, now: Long) {
        // Results from an older epoch or a replaced or removed endpoint are dropped.
        if (!isCurrent(attempt)) return
        succeeded = success
        retryAt = now + 1500L
    }

    private fun normalizeBluetoothId(value: String?): String? {
        // Strips surrounding whitespace and then trailing NUL characters before matching.
        val raw = value?.trim()?.trimEnd('\u0000') ?: return null
        if (!raw.matches(
                Regex(
                        "(?:[0-9A-Fa-f]{12}|(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}|(?:[0-9A-Fa-f]{2}-){5}[0-9A-Fa-f]{2})"
                )
        )
        ) {
            return null
        }
        // Both "aa-bb-cc-dd-ee-ff" and "aa:bb:cc:dd:ee:ff" become "AABBCCDDEEFF", so the two
        // formats compare equal.
        return raw.replace(":", "").replace("-", "").uppercase(Locale.US)
    }
}
