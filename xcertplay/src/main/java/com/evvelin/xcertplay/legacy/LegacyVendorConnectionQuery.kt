/*
 * Runs a set-producing read on an executor and waits at most waitMillis, returning an empty set on
 * timeout, interrupt, failure, rejection, or while an earlier read is still running. inFlight,
 * guarded by lock, holds the one outstanding task. The task clears it when it ends, even after its
 * caller gave up, so a slow read blocks new reads until it finishes. The default executor uses one
 * daemon thread.
 */
package com.evvelin.xcertplay.legacy

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class LegacyVendorConnectionQuery(
    private val read: () -> Set<String>,
    private val executor: Executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "legacy-bluetooth-evidence").apply { isDaemon = true }
    },
    private val waitMillis: Long = 250L,
) {
    private val lock = Any()
    private var inFlight: FutureTask<Set<String>>? = null

    init {
        require(waitMillis > 0L)
    }

    fun snapshot(): Set<String> {
        // lateinit is needed because the task body compares itself against inFlight.
        lateinit var query: FutureTask<Set<String>>
        synchronized(lock) {
            // Only one read may run at a time; a stuck read makes later calls return nothing.
            if (inFlight != null) return emptySet()
            query = FutureTask {
                try {
                    read().toSet()
                } finally {
                    synchronized(lock) {
                        if (inFlight === query) inFlight = null
                    }
                }
            }
            inFlight = query
        }
        try {
            executor.execute(query)
        } catch (_: RuntimeException) {
            // A rejected task never runs, so it cannot clear itself, and it is cleared here
            // instead.
            synchronized(lock) {
                if (inFlight === query) inFlight = null
            }
            return emptySet()
        }
        return try {
            query.get(waitMillis, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            emptySet()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            emptySet()
        } catch (_: ExecutionException) {
            emptySet()
        }
    }
}
