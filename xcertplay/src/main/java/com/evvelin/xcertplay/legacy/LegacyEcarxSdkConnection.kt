/*
 * Shares one lazily started initialization among many subscribers and allows access to the service
 * only while the last reported state is ready. The first subscribe call runs initialize with a
 * callback that records that state under one lock and passes it to every registered listener.
 * Later subscribers receive the recorded state at once. service() checks readiness both before and
 * after fetching the permitted service, so a disconnect reported during the fetch becomes an
 * IOException.
 */
package com.evvelin.xcertplay.legacy

import java.io.Closeable
import java.io.IOException

internal class LegacyEcarxSdkConnection<T : Any>(
    private val initialize: (((Boolean) -> Unit)?) -> Unit,
    private val permittedService: () -> T?,
) {

    private val lock = Any()
    private val listeners = LinkedHashMap<Long, (Boolean) -> Unit>()
    private var nextId = 0L
    private var initialized = false
    private var ready: Boolean? = null

    /**
     * Listeners are copied before the loop so that one closing its subscription from inside the
     * callback cannot change the map mid-iteration. Each listener is wrapped so that one that
     * throws does not stop the rest.
     */
    private val callback = { state: Boolean ->
        synchronized(lock) {
            ready = state
            listeners.values.toList().forEach { listener ->
                runCatching { listener(state) }
            }
        }
    }

    fun subscribe(listener: (Boolean) -> Unit): Closeable {
        val id: Long
        val shouldInitialize: Boolean
        synchronized(lock) {
            nextId++
            id = nextId
            listeners[id] = listener
            shouldInitialize = !initialized
            if (shouldInitialize) {
                initialized = true
            } else {
                ready?.let { state -> runCatching { listener(state) } }
            }
        }

        if (shouldInitialize) {
            try {
                this.initialize(callback)
            } catch (error: Throwable) {
                // Resetting initialized lets the next subscribe call retry initialization, and the
                // remaining listeners are told false before the error is rethrown.
                synchronized(lock) {
                    initialized = false
                    ready = false
                    listeners.remove(id)
                    listeners.values.toList().forEach { current ->
                        runCatching { current(false) }
                    }
                }
                throw error
            }
        }

        return Closeable {
            synchronized(lock) {
                listeners.remove(id)
            }
        }
    }

    @Throws(IOException::class)
    fun service(): T {
        synchronized(lock) {
            if (ready != true) {
                throw IOException("ECARX API is not ready or authorized")
            }
        }
        val service = permittedService()
            ?: throw IOException("ECARX authorized media service is unavailable")
        synchronized(lock) {
            if (ready != true) {
                throw IOException("ECARX API was disconnected")
            }
        }
        return service
    }
}
