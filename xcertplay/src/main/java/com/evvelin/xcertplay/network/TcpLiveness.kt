/*
 * Turns on TCP keepalive for a socket, tunes its idle time, probe interval, probe count and user
 * timeout, and reports the outcome through a diagnostic callback. configure first enables
 * keepalive on the socket itself. It then gets a SocketOptions handle from a factory; the default
 * factory duplicates the socket descriptor. It sets each option on that handle and closes it
 * afterwards. Every step runs through attempt, so a failure becomes a diagnostic line and a false
 * flag rather than an exception, and a final report line always states what took effect.
 */
package com.evvelin.xcertplay.network

import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.Os

import java.io.Closeable
import java.io.FileDescriptor
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.net.Socket

object TcpLiveness {
    private const val IPPROTO_TCP = 6
    private const val TCP_KEEPIDLE = 4
    private const val TCP_KEEPINTVL = 5
    private const val TCP_KEEPCNT = 6
    private const val TCP_USER_TIMEOUT = 18

    /**
     * A handle for setting integer TCP-level options; whoever opens it must close it, as configure
     * does in its finally block.
     */
    interface SocketOptions : Closeable {
        operator fun set(option: Int, value: Int)
    }

    fun configure(socket: Socket, diagnostic: (String) -> Unit) {
        configure(socket, TcpLiveness::openOptions, diagnostic)
    }

    /**
     * The factory parameter lets callers replace how the options handle is obtained; the public
     * overload passes openOptions.
     */
    internal fun configure(
        socket: Socket,
        optionsFactory: (Socket) -> SocketOptions,
        diagnostic: (String) -> Unit
    ) {
        var keepalive = false
        var userTimeout = false
        // If keepalive cannot be enabled, tuning is skipped and both flags are reported as false.
        if (!attempt("enable", diagnostic) { socket.keepAlive = true }) {
            report(false, false, diagnostic)
            return
        }
        var options: SocketOptions? = null
        try {
            // options is assigned inside the lambda, so if the factory throws it stays null and
            // nothing is closed.
            if (attempt("open", diagnostic) { options = optionsFactory(socket) }) {
                val value = checkNotNull(options)
                val idle = attempt("idle", diagnostic) { value[TCP_KEEPIDLE] = 10 }
                val interval = attempt("interval", diagnostic) { value[TCP_KEEPINTVL] = 3 }
                val probes = attempt("count", diagnostic) { value[TCP_KEEPCNT] = 3 }
                // Keepalive counts as configured only when all three timing options succeed,
                // though each is still tried after an earlier failure. Under Linux semantics a
                // silent peer is dropped roughly 10 + 3 × 3 = 19 seconds after traffic stops.
                keepalive = idle && interval && probes
                // The user timeout is in milliseconds, so data left unacknowledged for 20 seconds
                // aborts the connection; it is reported separately from keepalive.
                userTimeout = attempt("user_timeout", diagnostic) { value[TCP_USER_TIMEOUT] = 20_000 }
            }
        } finally {
            // A failed close is reported but leaves both flags unchanged.
            options?.let { attempt("close", diagnostic) { it.close() } }
        }
        report(keepalive, userTimeout, diagnostic)
    }

    private fun report(keepalive: Boolean, userTimeout: Boolean, diagnostic: (String) -> Unit) {
        diagnostic("TCP peer health configured idle=10 interval=3 count=3 keepalive=$keepalive userTimeout=$userTimeout")
    }

    /**
     * Returns whether the step completed. LinkageError is caught as well, so a method or class
     * missing at this platform level yields false instead of propagating.
     */
    private fun attempt(
        stage: String,
        diagnostic: (String) -> Unit,
        operation: () -> Unit
    ): Boolean {
        return try {
            operation()
            true
        } catch (error: Exception) {
            reportFailure(stage, error, diagnostic)
            false
        } catch (error: LinkageError) {
            reportFailure(stage, error, diagnostic)
            false
        }
    }

    private fun reportFailure(stage: String, error: Throwable, diagnostic: (String) -> Unit) {
        // Reflective calls wrap the real error, so the class of the target exception is reported
        // instead of InvocationTargetException.
        val cause = (error as? InvocationTargetException)?.targetException ?: error
        val name = cause::class.java.simpleName
        // Only report names that look like plain Java identifiers
        val safeName = if (name.length <= 128 && name.matches(Regex("""[A-Za-z_$][A-Za-z0-9_$]*"""))) {
            name
        } else {
            "Exception"
        }
        diagnostic("TCP peer health failed stage=$stage exception=$safeName")
    }

    /**
     * Options are set on a duplicate descriptor that refers to the same socket, so closing the
     * duplicate leaves the caller's Socket open.
     */
    private fun openOptions(socket: Socket): SocketOptions {
        val duplicate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ParcelFileDescriptor.fromSocket(socket) ?: throw IOException("Socket duplication failed")
        } else {
            // Older platforms expose the descriptor only through a hidden Socket method
            synchronized(socket) {
                if (socket.isClosed) throw IOException("Socket is closed")
                @Suppress("DiscouragedPrivateApi")
                val descriptor = Socket::class.java
                    .getMethod("getFileDescriptor\$")
                    .invoke(socket) as? FileDescriptor
                    ?: throw IOException("Socket descriptor unavailable")
                if (!descriptor.valid()) throw IOException("Socket descriptor is invalid")
                ParcelFileDescriptor.dup(descriptor)
            }
        }
        // If resolving the option setter throws, the duplicate is closed before the error is
        // rethrown, so a failed open does not leave it open.
        try {
            val setOption: (FileDescriptor, Int, Int) -> Unit
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setOption = Api26::setOption
            } else {
                // Before API 26 setsockoptInt is only reachable through libcore
                val osClass = Class.forName("libcore.io.Os")
                val os = Class.forName("libcore.io.Libcore").getField("os").get(null)
                    ?: throw IOException("Socket options unavailable")
                val method = osClass.getMethod(
                    "setsockoptInt",
                    FileDescriptor::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType
                )
                setOption = { descriptor, option, value ->
                    method.invoke(os, descriptor, IPPROTO_TCP, option, value)
                }
            }
            // The returned handle owns the duplicate: set writes options through it, and close
            // releases it.
            return object : SocketOptions {
                override fun set(option: Int, value: Int) = setOption(duplicate.fileDescriptor, option, value)
                override fun close() = duplicate.close()
            }
        } catch (error: Throwable) {
            runCatching { duplicate.close() }
            throw error
        }
    }

    /**
     * The reference to Os.setsockoptInt lives here and is reached only after the SDK check passes.
     */
    private object Api26 {
        fun setOption(descriptor: FileDescriptor, option: Int, value: Int) {
            Os.setsockoptInt(descriptor, IPPROTO_TCP, option, value)
        }
    }
}
