/*
 * Binds to one fixed media service component and hands out its Binder only after checking the
 * component and interface and linking to the Binder's death. Each connect call either reuses the
 * active Attempt or creates a new one with its own ServiceConnection. generation, current and each
 * attempt's revision let late callbacks from replaced attempts or superseded Binders be ignored.
 * connected, disconnected and fail change state under the lock and report readiness through
 * notify, while unlinking and unbinding run outside it. close ends the current attempt for good.
 */
package com.evvelin.xcertplay.legacy

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.io.Closeable
import java.io.IOException

internal class LegacyEcarxServiceBinding(context: Context) : Closeable {

    private val app = context.applicationContext ?: context
    private val lock = Any()
    private var generation = 0L
    private var current: Attempt? = null
    private var closed = false
    /**
     * This is the message service() throws when no verified Binder is present, and it is updated
     * with the latest disconnect or failure reason.
     */
    private var failure: String? = "ECARX media service is not connected"

    @Throws(IOException::class)
    fun connect(callback: (Boolean) -> Unit) {
        val attempt: Attempt
        synchronized(lock) {
            if (closed) throw IOException("ECARX media service binding is closed")
            // A non-terminal attempt is reused, so repeated connect calls never bind twice. Its
            // callback is replaced, and the new caller immediately gets the last reported state.
            current?.takeUnless(Attempt::terminal)?.let { active ->
                active.callback = callback
                active.lastState?.let { state -> runCatching { callback(state) } }
                return
            }
            generation++
            attempt = Attempt(generation, callback)
            current = attempt
        }

        // Assigned inside runCatching so the bindService result survives into the lock below.
        // Throwables that are not Exception are rethrown rather than turned into a message.
        var nativeAccepted = false
        val rejection = runCatching {
            nativeAccepted = app.bindService(
                Intent(ACTION).setComponent(COMPONENT),
                attempt.connection,
                Context.BIND_AUTO_CREATE,
            )
            if (!nativeAccepted) "ECARX media service binding was rejected"
            else null
        }.recover { error ->
            when (error) {
                is SecurityException -> "ECARX media service binding was denied"
                is Exception -> "ECARX media service binding failed"
                else -> throw error
            }
        }.getOrThrow()

        synchronized(lock) {
            // binding stays true until bindService returns, so cleanup cannot unbind a connection
            // that is still being registered.
            attempt.binding = false
            attempt.accepted = nativeAccepted
        }
        rejection?.let { reason -> fail(attempt, reason) }

        // A callback may arrive before this point. If it installed a link before accepted was set,
        // readiness true is reported here. If the attempt was replaced or failed, it is unbound
        // and surfaces as an IOException.
        var failureMessage: String? = null
        synchronized(lock) {
            if (closed) {
                failureMessage = "ECARX media service binding is closed"
            } else if (!isCurrent(attempt) || attempt.terminal) {
                failureMessage = attempt.failure ?: "ECARX media service binding was replaced"
            } else if (attempt.link != null) {
                notify(attempt, true)
            }
        }

        failureMessage?.let { message ->
            cleanup(attempt)
            throw IOException(message)
        }
    }

    @Throws(IOException::class)
    fun service(): IBinder {
        val attempt: Attempt
        val link: Link
        synchronized(lock) {
            if (closed) throw IOException("ECARX media service binding is closed")
            attempt = current ?: throw IOException(failure)
            // The attempt is not accepted until bindService has returned true for it.
            if (!attempt.accepted) throw IOException("ECARX media service binding is pending")
            link = attempt.link ?: throw IOException(failure)
        }
        // This check runs outside the lock. Passing the exact link to disconnected keeps it from
        // tearing down a newer link.
        if (!link.binder.isBinderAlive) {
            disconnected(attempt, "ECARX media service Binder died", link)
            throw IOException("ECARX media service Binder died")
        }
        // Checked again because the connection may have changed while the lock was released.
        return synchronized(lock) {
            if (!isCurrent(attempt) || attempt.link !== link) {
                throw IOException("ECARX media service connection changed")
            }
            link.binder
        }
    }

    override fun close() {
        val attempt: Attempt?
        val link: Link?
        synchronized(lock) {
            // Bumping generation makes isCurrent false for any attempt still in flight, so its
            // later callbacks are dropped.
            if (closed) return
            closed = true
            generation++
            attempt = current
            current = null
            link = attempt?.link
            attempt?.apply {
                this.link = null
                terminal = true
            }
        }
        unlink(link)
        attempt?.let(::cleanup)
    }

    private fun connected(attempt: Attempt, name: ComponentName, binder: IBinder) {
        // Each new binder bumps the revision so stale callbacks can be told apart.
        val revision = synchronized(lock) {
            // Ignores stale attempts and a repeated delivery of the Binder that is already linked.
            if (!isCurrent(attempt) || attempt.link?.binder === binder) return
            attempt.revision += 1
            attempt.revision
        }
        if (name != COMPONENT) {
            fail(attempt, "ECARX media service component did not match", revision)
            return
        }
        // Any exception while querying the remote descriptor counts as a mismatch.
        val matches = try {
            binder.isBinderAlive && binder.interfaceDescriptor == DESCRIPTOR
        } catch (e: Exception) {
            false
        }
        if (!matches) {
            fail(attempt, "ECARX media service Binder interface did not match", revision)
            return
        }

        // The death recipient refers back to the link that owns it.
        lateinit var link: Link
        link = Link(binder) { disconnected(attempt, "ECARX media service Binder died", link) }
        try {
            binder.linkToDeath(link.death, 0)
        } catch (e: Exception) {
            unlink(link)
            fail(attempt, "ECARX media service Binder is unavailable", revision)
            return
        }

        var retired: Link? = null
        // The revision must still be the one taken above, otherwise this Binder was superseded
        // while it was being verified and is discarded. An earlier link is retired first, with a
        // false notification, so the callback sees false and then true.
        val installed = synchronized(lock) {
            if (isCurrent(attempt) && attempt.revision == revision && binder.isBinderAlive) {
                attempt.link?.let { previous ->
                    retired = previous
                    attempt.link = null
                    notify(attempt, false)
                }
                if (isCurrent(attempt) && attempt.revision == revision) {
                    attempt.link = link
                    failure = "ECARX media service is not connected"
                    // If bindService has not returned yet, connect reports readiness itself
                    // afterwards.
                    if (attempt.accepted) notify(attempt, true)
                    true
                } else false
            } else false
        }
        unlink(retired)
        if (!installed) {
            unlink(link)
            fail(attempt, "ECARX media service Binder is unavailable", revision)
        }
    }

    private fun disconnected(attempt: Attempt, reason: String, expected: Link? = null) {
        val link: Link?
        synchronized(lock) {
            // When expected is given, only that exact link is torn down, and a death notice from
            // an already retired link is ignored.
            if (!isCurrent(attempt) || expected != null && attempt.link !== expected) return
            // Bumping revision invalidates any connected call that is still verifying a Binder.
            attempt.revision += 1
            link = attempt.link
            attempt.link = null
            failure = reason
            notify(attempt, false)
        }
        unlink(link)
    }

    private fun fail(attempt: Attempt, reason: String, revision: Long? = null) {
        var link: Link? = null
        synchronized(lock) {
            // A revision ties the failure to the Binder that caused it. Without a revision, any
            // live attempt fails.
            if (!isCurrent(attempt) || revision != null && attempt.revision != revision) return
            attempt.terminal = true
            attempt.failure = reason
            failure = reason
            link = attempt.link
            attempt.link = null
            notify(attempt, false)
            // Clearing current lets the next connect start a fresh bind.
            if (current === attempt) current = null
        }
        unlink(link)
        cleanup(attempt)
    }

    private fun notify(attempt: Attempt, ready: Boolean) {
        // Only changes are forwarded, and only for the live attempt, so repeated events never
        // reach the callback.
        if (!closed && current === attempt && attempt.generation == generation &&
            attempt.lastState != ready
        ) {
            attempt.lastState = ready
            runCatching { attempt.callback(ready) }
        }
    }

    private fun isCurrent(attempt: Attempt): Boolean {
        return !closed && current === attempt && generation == attempt.generation && !attempt.terminal
    }

    private fun unlink(link: Link?) {
        link?.let { value ->
            runCatching { value.binder.unlinkToDeath(value.death, 0) }
        }
    }

    private fun cleanup(attempt: Attempt) {
        synchronized(lock) {
            // cleaned makes unbinding happen at most once. While binding is still true, connect
            // calls cleanup itself later if the attempt has failed.
            if (attempt.binding || attempt.cleaned) return
            attempt.cleaned = true
        }
        runCatching { app.unbindService(attempt.connection) }
    }

    private data class Link(
        val binder: IBinder,
        val death: IBinder.DeathRecipient,
    )

    /**
     * Holds the state of one bindService call. Its connection routes every callback back together
     * with this attempt, so that callbacks from old attempts can be recognized.
     */
    private inner class Attempt(
        val generation: Long,
        var callback: (Boolean) -> Unit,
    ) {
        var binding = true
        var accepted = false
        var terminal = false
        var cleaned = false
        var link: Link? = null
        var failure: String? = null
        var lastState: Boolean? = null
        var revision = 0L

        val connection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                connected(this@Attempt, name, service)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // A plain disconnect keeps the attempt alive, so a later onServiceConnected can
                // restore the link. A dead binding or a null Binder ends the attempt instead.
                if (name == COMPONENT) {
                    disconnected(this@Attempt, "ECARX media service disconnected")
                }
            }

            override fun onBindingDied(name: ComponentName) {
                if (name == COMPONENT) fail(this@Attempt, "ECARX media service binding died")
            }

            override fun onNullBinding(name: ComponentName) {
                if (name == COMPONENT) {
                    fail(this@Attempt, "ECARX media service returned no Binder")
                }
            }
        }
    }

    companion object {
        const val ACTION = "ecarx.xsf.MEDIA_CENTER_SERVICE"
        const val DESCRIPTOR = "ecarx.xsf.mediacenter.IMediaCenterSvc"
        internal val COMPONENT = ComponentName(
            "ecarx.xsf.mediacenter",
            "ecarx.xsf.mediacenter.MediaCenterService",
        )
    }
}
