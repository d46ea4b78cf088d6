/*
 * Runs a caller-supplied bind of the discovery socket. If it fails with address-in-use, recover is
 * asked to free the port, and bind is retried up to four times with a wait before each try.
 * isCurrent and thread interruption are checked around every step, so a cancelled discovery ends
 * with InterruptedIOException.
 */
package com.evvelin.xcertplay.network

import java.io.IOException
import java.io.InterruptedIOException
import java.util.Locale

/**
 * Walks at most eight levels of the cause chain, matching the in-use text case-insensitively. A
 * cause that points to itself ends the walk.
 */
internal fun isDiscoveryAddressInUse(error: IOException): Boolean {
    var cause: Throwable? = error
    repeat(8) {
        val current = cause ?: return false
        val message = current.message.orEmpty().lowercase(Locale.US)
        if ("eaddrinuse" in message || "address already in use" in message) return true
        cause = current.cause?.takeIf { it !== current }
    }
    return false
}

private fun checkCurrent(isCurrent: () -> Boolean) {
    if (!isCurrent() || Thread.currentThread().isInterrupted) {
        throw InterruptedIOException("CarPlay discovery cancelled")
    }
}

internal fun <T> bindCarPlayDiscovery(
    bind: () -> T,
    recover: () -> Boolean = { false },
    isCurrent: () -> Boolean = { true },
    waitForRelease: () -> Unit = { Thread.sleep(250) }
): T {
    checkCurrent(isCurrent)
    try {
        return bind()
    } catch (error: IOException) {
        // Other IOExceptions propagate unchanged, without a recovery attempt.
        if (!isDiscoveryAddressInUse(error)) throw error
        var lastError: IOException = error
        checkCurrent(isCurrent)
        // A recover that throws counts as not released. In that case the retries are skipped and
        // the busy exception is thrown at once.
        val released = runCatching { recover() }.getOrDefault(false)
        if (released) {
            repeat(4) {
                checkCurrent(isCurrent)
                try {
                    waitForRelease()
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw InterruptedIOException("CarPlay discovery cancelled")
                }
                checkCurrent(isCurrent)
                try {
                    return bind()
                } catch (retry: IOException) {
                    if (!isDiscoveryAddressInUse(retry)) throw retry
                    lastError = retry
                }
            }
        }
        checkCurrent(isCurrent)
        // After four busy retries, the cause is the fourth retry's error.
        throw CarPlayDiscoveryPortBusyException(lastError)
    }
}
