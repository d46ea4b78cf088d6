/*
 * Runs a userspace IPv6 TCP/UDP stack through a native lwIP session and moves raw Ethernet frames
 * between it and a USB NCM bridge. Callers get ServerSocket, Socket and DatagramSocket subclasses
 * that send every operation to native socket descriptors. Construction picks a MAC, starts the
 * native session, reads its link-local address and starts two daemon pump threads: one feeds
 * received USB frames into the stack, and the other sends the frames the stack produces. Every
 * socket wraps an Endpoint kept in a shared set under one lock. Closing the network, whether
 * called directly or after a pump failure, closes the sockets, the bridge, the threads and then
 * the native session, in that order.
 */
package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.transport.NcmUsbBridge
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.channels.DatagramChannel
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.security.SecureRandom
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** IPv6-only TCP/UDP stack behind a USB NCM bridge. */
internal class LwipSessionNetwork(
    private val ncm: NcmUsbBridge,
    private val diagnostic: (String) -> Unit = {},
    private val onError: (Throwable) -> Unit = {},
) : WiredSessionNetwork {
    // Lock shared by newEndpoint, closeNetwork and Endpoint.close; it guards endpoints and keeps
    // the running check and registration together so shutdown cannot slip between them.
    private val lifecycle = Any()
    // Starts true and is cleared once, by closeNetwork or by the failed address lookup in init;
    // the pump loops, checkRunning and Endpoint.isClosed all read it.
    private val running = AtomicBoolean(true)
    // Set by the first call to fail, so failures from both pump threads raise onError at most
    // once.
    private val errorReported = AtomicBoolean(false)
    // Open endpoints: newEndpoint adds them, Endpoint.close removes them, and closeNetwork closes
    // whatever is left.
    private val endpoints = mutableSetOf<Endpoint>()
    // Native session handle from LwipNative.start; it is never 0 once construction succeeds, and
    // every native call receives it.
    private val handle: Long
    override val localAddress: Inet6Address
    // Pump threads; they stay null if construction fails before they are created, and join accepts
    // that.
    private var inbound: Thread? = null
    private var outbound: Thread? = null

    init {
        handle = try {
            // The host MAC is replaced when it is missing, is not 6 bytes, has the group bit
            // (lowest bit of the first octet) set, or is all zero.
            var mac = ncm.hostMac
            // Fall back to a random locally administered unicast MAC when the host one is unusable.
            if (mac == null || mac.size != 6 || mac[0].toInt() and 1 != 0 || mac.all { it == 0.toByte() }) {
                // After the random fill, the first octet has bit 0 cleared (unicast) and bit 1 set
                // (locally administered); for example 0x35 becomes 0x34 and then 0x36.
                mac = ByteArray(6).also { SecureRandom().nextBytes(it); it[0] = (it[0].toInt() and 0xfe or 2).toByte() }
            }
            // A 0 handle counts as failure; check throws, and the catch closes the bridge, which
            // this class owns from here on.
            LwipNative.start(mac).also { check(it != 0L) { "lwIP session was not created" } }
        } catch (failure: Throwable) {
            runCatching { ncm.close() }
            throw failure
        }
        // The native session exists from this point, so a failure must also mark the network
        // stopped and stop the session before closing the bridge.
        localAddress = try {
            ipv6(LwipNative.getLocalAddress(handle)).also { check(it.isLinkLocalAddress) { "lwIP must supply a session link-local IPv6 address" } }
        } catch (failure: Throwable) {
            running.set(false)
            runCatching { LwipNative.stop(handle) }
            runCatching { ncm.close() }
            throw failure
        }
        // Both threads are created before either starts. If creating or starting one throws,
        // close() tears everything down, and join skips a null thread and returns at once for one
        // never started.
        try {
            inbound = Thread({ receiveFrames() }, "lwip-ncm-in").apply { isDaemon = true }
            outbound = Thread({ transmitFrames() }, "lwip-ncm-out").apply { isDaemon = true }
            report("wired userspace NCM network started")
            inbound!!.start()
            outbound!!.start()
        } catch (failure: Throwable) {
            close()
            throw failure
        }
    }

    // The endpoint is registered before the wrapper exists. If the wrapper's constructor throws,
    // the endpoint is closed here so it leaves the set and frees its descriptor.
    override fun serverSocket(): ServerSocket {
        val endpoint = newEndpoint(STREAM)
        return try { TcpListener(endpoint) } catch (failure: Throwable) { endpoint.close(); throw failure }
    }

    // Same ownership rule as serverSocket, with a datagram endpoint.
    override fun datagramSocket(): DatagramSocket {
        val endpoint = newEndpoint(DGRAM)
        return try { UdpSocket(endpoint) } catch (failure: Throwable) { endpoint.close(); throw failure }
    }

    override fun close() { closeNetwork() }

    // Returns true only for the single call that changes running from true to false; any later or
    // concurrent call returns false at once.
    private fun closeNetwork(): Boolean {
        val owned = synchronized(lifecycle) {
            if (!running.compareAndSet(true, false)) return false
            // A copy is taken because each Endpoint.close removes itself from endpoints under this
            // same lock.
            endpoints.toList()
        }
        // The order matters: sockets first, then the bridge, then the pump threads, and the native
        // session last. This gives each thread up to 700 ms to leave its loop before the handle is
        // stopped.
        owned.forEach { it.close() }
        runCatching { ncm.close() }
        join(inbound)
        join(outbound)
        runCatching { LwipNative.stop(handle) }
        return true
    }

    // Inbound pump: it waits at most USB_POLL_MILLIS for each bridge frame, so a stop is noticed
    // within about one poll, and it pushes each frame into lwIP.
    private fun receiveFrames() {
        var dropped = 0L
        var logged = 0
        try {
            while (running.get()) {
                // A null result means the poll timed out with no frame; continue rechecks running.
                val frame = ncm.recv(USB_POLL_MILLIS.toLong()) ?: continue
                // Checked again after the blocking receive so no frame is fed to a session that is
                // shutting down.
                if (!running.get()) return
                // Only the first four frames are logged, while logged runs from 0 to 3.
                if (logged++ < 4) report("wired userspace frame direction=in bytes=${frame.size}")
                // A false result means lwIP dropped the frame. Drops are counted and reported on
                // the first one and then every 256th, for example 1, 256, 512.
                if (!LwipNative.input(handle, frame)) {
                    dropped++
                    if (dropped == 1L || dropped % 256L == 0L) report("wired userspace input queue full dropped=$dropped")
                }
            }
        } catch (failure: Throwable) {
            // Any exception ends the loop and goes to fail, which may close the whole network from
            // this thread.
            fail(failure)
        }
    }

    // Outbound pump: it waits up to USB_POLL_MILLIS for a frame from the stack and sends each one
    // to the bridge with the same limit.
    private fun transmitFrames() {
        var logged = 0
        try {
            while (running.get()) {
                val frame = LwipNative.pollOutput(handle, USB_POLL_MILLIS) ?: continue
                // A frame produced after shutdown has begun is discarded instead of sent.
                if (!running.get()) return
                ncm.send(frame, USB_POLL_MILLIS)
                if (logged++ < 4) report("wired userspace frame direction=out bytes=${frame.size}")
            }
        } catch (failure: Throwable) {
            fail(failure)
        }
    }

    // Acts only while still running, only for the first failure, and only if this call is the one
    // that closes the network. A failure caused by a close() already in progress therefore reports
    // nothing.
    private fun fail(failure: Throwable) {
        if (!running.get() || !errorReported.compareAndSet(false, true) || !closeNetwork()) return
        // Only the exception's class name is logged, with every character other than letters,
        // digits and underscore replaced. An anonymous class has an empty simple name, so it logs
        // as Unknown.
        val kind = failure.javaClass.simpleName.replace(Regex("[^A-Za-z0-9_]"), "_").ifEmpty { "Unknown" }
        report("wired userspace failure exception=$kind")
        // Exceptions from the callback are swallowed, like those from diagnostic in report, so
        // they cannot escape a pump thread.
        runCatching { onError(failure) }
    }

    private fun report(message: String) { runCatching { diagnostic(message) } }

    // The current thread is skipped because fail runs closeNetwork on a pump thread, and a thread
    // cannot wait for itself.
    private fun join(thread: Thread?) {
        if (thread == null || thread === Thread.currentThread()) return
        // Waits 3 × 200 + 100 = 700 ms and restores the interrupt flag if the wait is interrupted.
        // A thread still alive after that is interrupted.
        try { thread.join(USB_POLL_MILLIS * 3L + 100L) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        if (thread.isAlive) thread.interrupt()
    }

    private fun checkRunning() { if (!running.get()) throw SocketException("USB IPv6 session is closed") }

    // Registration happens inside the lifecycle lock after checkRunning, so no endpoint can be
    // added after closeNetwork has taken its snapshot.
    private fun newEndpoint(type: Int, accepted: Int? = null): Endpoint = try {
        synchronized(lifecycle) {
            checkRunning()
            val fd = accepted ?: LwipNative.socket(handle, type)
            if (fd < 0) throw SocketException("lwIP returned an invalid socket")
            Endpoint(fd).also { endpoints += it }
        }
    } catch (failure: Throwable) {
        // A descriptor passed in by accept is owned by this call, so it is closed on failure; a
        // descriptor this call creates through socket is not.
        accepted?.let { runCatching { LwipNative.close(handle, it) } }
        throw failure
    }

    // Resolves a bind address. Null gives the session address with port 0, the wildcard is
    // replaced by the session address, and any other IPv6 address must equal it byte for byte. For
    // example [::]:5000 becomes localAddress:5000, while an IPv4 address fails with BindException.
    private fun localEndpoint(address: SocketAddress?): InetSocketAddress {
        if (address == null) return InetSocketAddress(localAddress, 0)
        val inet = address as? InetSocketAddress ?: throw IllegalArgumentException("InetSocketAddress required")
        val host = inet.address as? Inet6Address ?: throw BindException("USB session requires resolved IPv6")
        if (!host.isAnyLocalAddress && !host.address.contentEquals(localAddress.address)) throw BindException("Address does not belong to this USB session")
        return InetSocketAddress(localAddress, inet.port)
    }

    // A null address or one that is not an InetSocketAddress fails with IllegalArgumentException.
    // An unresolved or IPv4 host fails with SocketException, and the wildcard or a port of 0 fails
    // require.
    private fun remoteEndpoint(address: SocketAddress?): InetSocketAddress {
        val inet = address as? InetSocketAddress ?: throw IllegalArgumentException("InetSocketAddress required")
        val host = inet.address as? Inet6Address ?: throw SocketException("USB session requires resolved IPv6")
        require(!host.isAnyLocalAddress && inet.port in 1..65535) { "A peer address and port are required" }
        return InetSocketAddress(host, inet.port)
    }

    // Owns one native descriptor. reuse and timeout cache the last values applied so getters need
    // no native call, and isClosed also becomes true once the whole network stops.
    inner class Endpoint(val fd: Int) {
        @Volatile var reuse = false
        @Volatile var timeout = 0
        val closed = AtomicBoolean(false)
        val isClosed: Boolean get() = closed.get() || !running.get()

        fun checkOpen() { if (closed.get()) throw SocketException("Socket is closed"); checkRunning() }
        /**
         * Runs a native operation only after confirming that this endpoint and the network are
         * open, passing it the session handle and descriptor.
         */
        fun <T> call(block: (Long, Int) -> T): T { checkOpen(); return block(handle, fd) }
        /**
         * The native setting is applied before the cache, so a failed call leaves the cached value
         * unchanged. 0 means no timeout, which UdpSocket.receive depends on.
         */
        fun timeout(value: Int) { require(value >= 0) { "timeout must not be negative" }; checkOpen(); LwipNative.setTimeout(handle, fd, value); timeout = value }
        fun reuse(value: Boolean) { checkOpen(); LwipNative.setReuseAddress(handle, fd, value); reuse = value }
        fun receiveBuffer(value: Int) { require(value > 0) { "buffer size must be positive" }; checkOpen(); LwipNative.setReceiveBufferSize(handle, fd, value) }
        fun receiveBuffer(): Int { checkOpen(); return LwipNative.getReceiveBufferSize(handle, fd) }
        fun sendBufferHint(value: Int) { require(value > 0) { "buffer size must be positive" }; checkOpen() }
        fun sendBuffer(): Int { checkOpen(); return LwipNative.getSendBufferSize(handle, fd) }
        /**
         * Closes only once: it leaves the registry, shuts down both directions (how = 2, as in BSD
         * shutdown), then closes the descriptor, ignoring errors from either native step.
         */
        fun close() { if (!closed.compareAndSet(false, true)) return; synchronized(lifecycle) { endpoints -= this }; runCatching { LwipNative.shutdown(handle, fd, 2) }; runCatching { LwipNative.close(handle, fd) } }
    }

    // ServerSocket facade over a stream endpoint; the bound address is tracked here instead of in
    // the superclass.
    private inner class TcpListener(private val endpoint: Endpoint) : ServerSocket() {
        private val binding = Any()
        @Volatile private var bound: InetSocketAddress? = null
        /**
         * Closes the superclass at once; the methods overridden below go to the endpoint instead.
         */
        init { super.close() }

        override fun bind(address: SocketAddress?) = bind(address, 50)
        /**
         * Bind and listen run together under binding. A backlog of zero or less becomes 50, and
         * the port is read back from lwIP so a request for port 0 records the port actually given.
         */
        override fun bind(address: SocketAddress?, backlog: Int) = synchronized(binding) {
            endpoint.checkOpen(); if (bound != null) throw SocketException("Socket is already bound")
            val local = localEndpoint(address); endpoint.call { session, fd -> LwipNative.bind(session, fd, local.address.address, local.port); LwipNative.listen(session, fd, if (backlog > 0) backlog else 50) }
            bound = InetSocketAddress(localAddress, LwipNative.getLocalPort(handle, endpoint.fd))
        }

        override fun accept(): Socket {
            endpoint.checkOpen(); if (bound == null) throw SocketException("Socket is not bound")
            val fd = endpoint.call { session, listener -> LwipNative.accept(session, listener) }
            // If the listener or the network was closed while accept blocked, the new descriptor
            // is closed instead of being returned.
            if (endpoint.isClosed) {
                runCatching { LwipNative.close(handle, fd) }
                throw SocketException("Listener closed during accept")
            }
            // Registering the accepted descriptor gives its ownership to newEndpoint, which closes
            // it if registration fails.
            val accepted = newEndpoint(STREAM, fd)
            return try {
                // Sets the new socket's timeout to 0 both natively and in the cache so
                // getSoTimeout matches; the peer address and port are then read from lwIP.
                accepted.timeout(0)
                TcpSocket(accepted, InetSocketAddress(ipv6(LwipNative.getPeerAddress(handle, fd)), LwipNative.getPeerPort(handle, fd)))
            } catch (failure: Throwable) {
                accepted.close()
                throw failure
            }
        }

        override fun close() = endpoint.close()
        override fun isClosed(): Boolean = endpoint.isClosed
        override fun isBound(): Boolean = bound != null
        override fun getInetAddress() = bound?.address
        override fun getLocalPort() = bound?.port ?: -1
        override fun getLocalSocketAddress() = bound
        override fun setSoTimeout(timeout: Int) = endpoint.timeout(timeout)
        override fun getSoTimeout(): Int { endpoint.checkOpen(); return endpoint.timeout }
        override fun setReuseAddress(on: Boolean) = endpoint.reuse(on)
        override fun getReuseAddress(): Boolean { endpoint.checkOpen(); return endpoint.reuse }
        override fun setReceiveBufferSize(size: Int) = endpoint.receiveBuffer(size)
        override fun getReceiveBufferSize(): Int = endpoint.receiveBuffer()
        override fun getChannel(): ServerSocketChannel? = null
        override fun setPerformancePreferences(connectionTime: Int, latency: Int, bandwidth: Int) = Unit
        override fun toString(): String = "LwipServerSocket[bound=${bound != null},closed=$isClosed]"
    }

    // Socket facade over a stream endpoint. A non-null acceptedPeer marks a socket from
    // TcpListener.accept that is already bound and connected; other sockets need connect.
    internal inner class TcpSocket(internal val endpoint: Endpoint, acceptedPeer: InetSocketAddress? = null) : Socket() {
        private val binding = Any()
        /**
         * Readers and writers lock separately, so one read and one write can run at the same time.
         */
        internal val readLock = Any()
        internal val writeLock = Any()
        @Volatile internal var inputEnded = false
        @Volatile internal var outputEnded = false
        /**
         * Set when the native read reports end of stream; after that, reads return -1 without a
         * native call.
         */
        @Volatile internal var receivedEof = false
        @Volatile private var bound: InetSocketAddress? = acceptedPeer?.let { InetSocketAddress(this@LwipSessionNetwork.localAddress, endpoint.call { session, fd -> LwipNative.getLocalPort(session, fd) }) }
        @Volatile private var peer: InetSocketAddress? = acceptedPeer
        @Volatile private var noDelay = false
        @Volatile private var keepAliveEnabled = false
        @Volatile private var linger = -1
        init { super.close() }
        internal fun checkConnected() { endpoint.checkOpen(); if (peer == null) throw SocketException("Socket is not connected") }
        override fun bind(address: SocketAddress?) = synchronized(binding) { endpoint.checkOpen(); if (bound != null) throw SocketException("Socket is already bound"); val local = localEndpoint(address); endpoint.call { session, fd -> LwipNative.bind(session, fd, local.address.address, local.port) }; bound = InetSocketAddress(this@LwipSessionNetwork.localAddress, LwipNative.getLocalPort(handle, endpoint.fd)) }
        override fun connect(address: SocketAddress?) = connect(address, 0)
        /**
         * connect holds binding like bind, so the two never overlap. The timeout goes to the
         * native connect unchanged, including 0.
         */
        override fun connect(address: SocketAddress?, timeout: Int) = synchronized(binding) {
            require(timeout >= 0) { "timeout must not be negative" }
            endpoint.checkOpen()
            if (peer != null) throw SocketException("Socket is already connected")
            val remote = remoteEndpoint(address)
            if (remote.address.isMulticastAddress) throw SocketException("TCP cannot connect to multicast")
            endpoint.call { session, fd -> LwipNative.connect(session, fd, remote.address.address, remote.port, timeout) }
            // Checked again because the socket may have been closed while connect blocked; the
            // local port is then read back from lwIP.
            endpoint.checkOpen()
            bound = InetSocketAddress(this@LwipSessionNetwork.localAddress, LwipNative.getLocalPort(handle, endpoint.fd))
            peer = remote
        }
        private val input = object : InputStream() {
            // Reads through the array method and masks the byte to 0..255, so -1 stays reserved
            // for end of stream.
            override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }
            override fun read(bytes: ByteArray, offset: Int, length: Int): Int = synchronized(readLock) {
                // A zero length returns 0 before the end-of-stream check; after shutdownInput or
                // end of stream, reads return -1.
                checkBounds(bytes, offset, length); checkConnected(); if (length == 0) return 0; if (inputEnded || receivedEof) return -1
                endpoint.checkOpen(); val count = LwipNative.read(handle, endpoint.fd, bytes, offset, length)
                // lwIP reports end of stream as -1. Zero, any other negative value or more than
                // was asked for is an error, so a successful read returns 1 to length bytes.
                if (count == -1) receivedEof = true else if (count <= 0 || count > length) throw IOException("Invalid lwIP stream read length")
                count
            }
            // No buffered count is exposed, so a connected socket always reports 0.
            override fun available(): Int { checkConnected(); return 0 }
            override fun close() = this@TcpSocket.close()
        }
        private val output = object : OutputStream() {
            override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)
            // Loops until the whole range is written, moving offset + sent forward; for example
            // 10000 bytes could go out as 4096, 4096 and 1808.
            override fun write(bytes: ByteArray, offset: Int, length: Int) = synchronized(writeLock) {
                checkBounds(bytes, offset, length); checkConnected(); if (outputEnded) throw SocketException("Socket output is shut down")
                var sent = 0
                while (sent < length) {
                    endpoint.checkOpen(); val count = LwipNative.write(handle, endpoint.fd, bytes, offset + sent, length - sent)
                    if (count <= 0 || count > length - sent) throw IOException("Invalid lwIP stream write length")
                    sent += count
                }
            }
            // Nothing is buffered here, so flush only checks the socket state.
            override fun flush() { checkConnected(); if (outputEnded) throw SocketException("Socket output is shut down") }
            override fun close() = this@TcpSocket.close()
        }

        override fun getInputStream(): InputStream { checkConnected(); return input }
        override fun getOutputStream(): OutputStream { checkConnected(); return output }
        /**
         * The native shutdown of the read side (how = 0) runs only the first time; later calls
         * just keep the flag set.
         */
        override fun shutdownInput() { checkConnected(); if (!inputEnded) endpoint.call { session, fd -> LwipNative.shutdown(session, fd, 0) }; inputEnded = true }
        /**
         * Same for the write side, with how = 1.
         */
        override fun shutdownOutput() { checkConnected(); if (!outputEnded) endpoint.call { session, fd -> LwipNative.shutdown(session, fd, 1) }; outputEnded = true }
        override fun close() = endpoint.close()
        override fun isClosed(): Boolean = endpoint.isClosed
        override fun isBound(): Boolean = bound != null
        override fun isConnected(): Boolean = peer != null
        override fun isInputShutdown(): Boolean = inputEnded
        override fun isOutputShutdown(): Boolean = outputEnded
        override fun getInetAddress() = peer?.address
        /**
         * An unbound socket reports the IPv6 wildcard and port -1; an unconnected one reports
         * remote port 0.
         */
        override fun getLocalAddress(): InetAddress = bound?.address ?: ANY_IPV6
        override fun getPort(): Int = peer?.port ?: 0
        override fun getLocalPort(): Int = bound?.port ?: -1
        override fun getRemoteSocketAddress() = peer
        override fun getLocalSocketAddress() = bound
        override fun getChannel(): SocketChannel? = null
        override fun setSoTimeout(timeout: Int) = endpoint.timeout(timeout)
        override fun getSoTimeout(): Int { endpoint.checkOpen(); return endpoint.timeout }
        /**
         * The native call runs first, so the cached flag changes only if lwIP accepted it;
         * keep-alive below works the same way.
         */
        override fun setTcpNoDelay(on: Boolean) { endpoint.call { session, fd -> LwipNative.setTcpNoDelay(session, fd, on) }; noDelay = on }
        override fun getTcpNoDelay(): Boolean { endpoint.checkOpen(); return noDelay }
        override fun setKeepAlive(on: Boolean) { endpoint.call { session, fd -> LwipNative.setKeepAlive(session, fd, on) }; keepAliveEnabled = on }
        override fun getKeepAlive(): Boolean { endpoint.checkOpen(); return keepAliveEnabled }
        /**
         * Negative seconds are rejected only when enabling. The value is capped at 65535, so 70000
         * becomes 65535, and disabling sends 0 and caches -1.
         */
        override fun setSoLinger(on: Boolean, seconds: Int) {
            if (on) require(seconds >= 0) { "linger must not be negative" }
            val effective = if (on) minOf(seconds, 65535) else 0
            endpoint.call { session, fd -> LwipNative.setSoLinger(session, fd, on, effective) }
            linger = if (on) effective else -1
        }
        override fun getSoLinger(): Int { endpoint.checkOpen(); return linger }
        override fun setReuseAddress(on: Boolean) = endpoint.reuse(on)
        override fun getReuseAddress(): Boolean { endpoint.checkOpen(); return endpoint.reuse }
        override fun setReceiveBufferSize(size: Int) = endpoint.receiveBuffer(size)
        override fun getReceiveBufferSize(): Int = endpoint.receiveBuffer()
        override fun setSendBufferSize(size: Int) = endpoint.sendBufferHint(size)
        override fun getSendBufferSize(): Int = endpoint.sendBuffer()
        /**
         * Urgent data is not handled: enabling inline mode fails, while disabling it is accepted.
         */
        override fun setOOBInline(on: Boolean) { endpoint.checkOpen(); if (on) throw SocketException("TCP urgent data is unsupported") }
        override fun getOOBInline(): Boolean { endpoint.checkOpen(); return false }
        override fun sendUrgentData(data: Int) { throw SocketException("TCP urgent data is unsupported") }
        /**
         * Only traffic class 0 is accepted. Other values in range fail with SocketException, and
         * values out of range fail require.
         */
        override fun setTrafficClass(value: Int) { require(value in 0..255); endpoint.checkOpen(); if (value != 0) throw SocketException("Traffic class is unsupported") }
        override fun getTrafficClass(): Int { endpoint.checkOpen(); return 0 }
        override fun setPerformancePreferences(connectionTime: Int, latency: Int, bandwidth: Int) = Unit
        override fun toString(): String = "LwipSocket[connected=${peer != null},closed=$isClosed]"
    }

    // DatagramSocket facade: the superclass is created unbound and closed at once, and bound and
    // peer are tracked here.
    private inner class UdpSocket(private val endpoint: Endpoint) : DatagramSocket((null as SocketAddress?)) {
        private val binding = Any()
        private val receiveLock = Any()
        /**
         * A reused packet keeps its room, as with DatagramSocket: the length that the last receive
         * set maps back to the room the packet had, unless the caller has changed it since.
         */
        private val rooms = WeakHashMap<DatagramPacket, Pair<Int, Int>>()
        private val sendLock = Any()
        /**
         * Stays false while the superclass constructor runs. Kotlin assigns endpoint only after
         * that constructor returns, so setBroadcast must not touch it before then.
         */
        private var constructed = false
        @Volatile private var bound: InetSocketAddress? = null
        @Volatile private var peer: InetSocketAddress? = null
        init { super.close(); constructed = true }

        override fun bind(address: SocketAddress?) = synchronized(binding) { endpoint.checkOpen(); if (bound != null) throw SocketException("Socket is already bound"); val local = localEndpoint(address); endpoint.call { session, fd -> LwipNative.bind(session, fd, local.address.address, local.port) }; bound = InetSocketAddress(this@LwipSessionNetwork.localAddress, LwipNative.getLocalPort(handle, endpoint.fd)) }
        /**
         * Binds to the session address with port 0 if nothing is bound yet, before the first send,
         * receive or connect.
         */
        private fun ensureBound() = synchronized(binding) { if (bound == null) bind(null) else endpoint.checkOpen() }
        override fun connect(address: InetAddress?, port: Int) { require(address != null) { "address required" }; connect(InetSocketAddress(address, port)) }
        /**
         * The peer is only recorded in this object; no native connect is made, and send and
         * receive enforce it themselves.
         */
        override fun connect(address: SocketAddress?) { val remote = remoteEndpoint(address); ensureBound(); peer = remote }
        override fun disconnect() { peer = null }
        override fun send(packet: DatagramPacket) = synchronized(sendLock) {
            ensureBound(); val connected = peer
            // An address set on the packet takes priority over the connected peer, and with
            // neither the send fails. When connected, a packet addressed anywhere else is rejected
            // by comparing bytes and port.
            val destination = packet.address?.let { remoteEndpoint(InetSocketAddress(it, packet.port)) } ?: connected
                ?: throw IllegalArgumentException("Packet destination required")
            if (connected != null && !samePeer(destination, connected)) throw IllegalArgumentException("Packet destination differs from connected peer")
            val sent = endpoint.call { session, fd -> LwipNative.sendto(session, fd, packet.data, packet.offset, packet.length, destination.address.address, destination.port) }
            // A datagram goes out whole or the call fails; a short send counts as an error.
            if (sent != packet.length) throw IOException("Incomplete lwIP datagram send")
        }

        override fun receive(packet: DatagramPacket) {
            synchronized(receiveLock) {
                ensureBound()
                // The cached timeout is read once per receive; 0 means wait with no deadline.
                val configuredTimeout = endpoint.timeout
                val deadline = if (configuredTimeout == 0) Long.MAX_VALUE else System.nanoTime() + configuredTimeout * 1_000_000L
                val sourceAddress = ByteArray(16)
                val sourcePort = IntArray(1)
                // Room is the buffer space offered to lwIP. It is the earlier room if
                // packet.length still equals what the last receive set and that room still fits in
                // data from offset; otherwise it is packet.length. A 1500-byte packet that got 200
                // bytes offers 1500 again, but 800 after setLength(800).
                val room = rooms[packet]?.takeIf { it.first == packet.length && packet.offset + it.second <= packet.data.size }?.second
                    ?: packet.length
                try {
                    while (true) {
                        // Before each attempt the remaining time is rounded up to whole
                        // milliseconds, so a positive remainder never becomes 0, the no-timeout
                        // value; for example 1_200_000 ns gives 2 ms.
                        if (configuredTimeout > 0) {
                            val remaining = deadline - System.nanoTime()
                            if (remaining <= 0L) throw SocketTimeoutException("Receive timed out")
                            endpoint.checkOpen()
                            LwipNative.setTimeout(
                                handle,
                                endpoint.fd,
                                ((remaining + 999_999L) / 1_000_000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                            )
                        }
                        val count = endpoint.call { session, fd ->
                            LwipNative.recvfrom(session, fd, packet.data, packet.offset, room, sourceAddress, sourcePort)
                        }
                        // A count of 0 is an empty datagram and is allowed; a negative count or
                        // one above room is an error.
                        if (count < 0 || count > room) throw IOException("Invalid lwIP datagram length")
                        val source = InetSocketAddress(ipv6(sourceAddress), sourcePort[0])
                        val connected = peer
                        // While connected, datagrams from other sources are dropped and the loop
                        // waits again within the same deadline.
                        if (connected != null && !samePeer(source, connected)) continue
                        packet.address = source.address
                        packet.port = source.port
                        packet.length = count
                        // Remembers the room so a reused packet is not shrunk to this datagram's
                        // length.
                        rooms[packet] = count to room
                        return
                    }
                } finally {
                    // The deadline loop overrides the native timeout; put the configured one back.
                    if (configuredTimeout > 0 && !endpoint.isClosed) runCatching {
                        endpoint.checkOpen()
                        LwipNative.setTimeout(handle, endpoint.fd, endpoint.timeout)
                    }
                }
            }
        }

        override fun close() = endpoint.close()
        override fun isClosed(): Boolean = endpoint.isClosed
        override fun isBound(): Boolean = bound != null
        override fun isConnected(): Boolean = peer != null
        override fun getInetAddress() = peer?.address
        override fun getPort(): Int = peer?.port ?: -1
        /**
         * After close, the local address is null and the port is -1; while open but unbound they
         * are the wildcard and 0.
         */
        override fun getLocalAddress(): InetAddress? = if (endpoint.isClosed) null else bound?.address ?: ANY_IPV6
        override fun getLocalPort(): Int = if (endpoint.isClosed) -1 else bound?.port ?: 0
        override fun getRemoteSocketAddress() = peer
        override fun getLocalSocketAddress() = if (endpoint.isClosed) null else bound
        override fun setSoTimeout(timeout: Int) = endpoint.timeout(timeout)
        override fun getSoTimeout(): Int { endpoint.checkOpen(); return endpoint.timeout }
        override fun setReuseAddress(on: Boolean) = endpoint.reuse(on)
        override fun getReuseAddress(): Boolean { endpoint.checkOpen(); return endpoint.reuse }
        override fun setReceiveBufferSize(size: Int) = endpoint.receiveBuffer(size)
        override fun getReceiveBufferSize(): Int = endpoint.receiveBuffer()
        override fun setSendBufferSize(size: Int) = endpoint.sendBufferHint(size)
        override fun getSendBufferSize(): Int = endpoint.sendBuffer()
        /**
         * IPv6 has no broadcast, so once construction is done only false is accepted.
         */
        override fun setBroadcast(on: Boolean) { if (!constructed) return; endpoint.checkOpen(); if (on) throw SocketException("IPv6 has no broadcast") }
        override fun getBroadcast(): Boolean { endpoint.checkOpen(); return false }
        override fun setTrafficClass(value: Int) { require(value in 0..255); endpoint.checkOpen(); if (value != 0) throw SocketException("Traffic class is unsupported") }
        override fun getTrafficClass(): Int { endpoint.checkOpen(); return 0 }
        override fun getChannel(): DatagramChannel? = null
        override fun toString(): String = "LwipDatagramSocket[bound=${bound != null},closed=$isClosed]"
    }

    private companion object {
        /**
         * Poll interval used for USB receive, output polling and send, and as the base of the 700
         * ms join limit.
         */
        const val USB_POLL_MILLIS = 200
        /**
         * Socket types passed to LwipNative.socket.
         */
        const val STREAM = 1
        const val DGRAM = 2
        /**
         * The IPv6 unspecified address, reported by sockets that are not bound.
         */
        val ANY_IPV6 = ipv6(ByteArray(16))
        /**
         * Builds an address with no host name and scope id 0 from exactly 16 bytes; any other
         * length is a SocketException.
         */
        fun ipv6(bytes: ByteArray): Inet6Address {
            if (bytes.size != 16) throw SocketException("Invalid IPv6 address length")
            return Inet6Address.getByAddress(null, bytes, 0)
        }
        /**
         * Compares the port and raw address bytes only, so scope ids and host names are ignored:
         * fe80::1%3 matches fe80::1 on the same port.
         */
        fun samePeer(left: InetSocketAddress, right: InetSocketAddress): Boolean = left.port == right.port && left.address.address.contentEquals(right.address.address)
        /**
         * Written as offset > size - length so offset + length cannot overflow. For example offset
         * 1, length Int.MAX_VALUE and size 10 give a negative right side, so it throws instead of
         * wrapping.
         */
        fun checkBounds(bytes: ByteArray, offset: Int, length: Int) {
            if (offset < 0 || length < 0 || offset > bytes.size - length) throw IndexOutOfBoundsException()
        }
    }
}
