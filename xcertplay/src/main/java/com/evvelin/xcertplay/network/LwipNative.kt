package com.evvelin.xcertplay.network

/**
 * JNI entry points of the lwIP stack in libdiplay_lwip.so. h is a session handle from start (0
 * means failure) and fd a socket of that session; failures and timeouts arrive as IOException
 * subclasses.
 */
internal object LwipNative {
    init {
        System.loadLibrary("diplay_lwip")
    }

    @JvmStatic external fun start(mac: ByteArray): Long
    @JvmStatic external fun getLocalAddress(h: Long): ByteArray
    @JvmStatic external fun stop(h: Long)
    /** false means the input queue is full. */
    @JvmStatic external fun input(h: Long, frame: ByteArray): Boolean
    @JvmStatic external fun pollOutput(h: Long, timeoutMs: Int): ByteArray?
    /** type is 1 for a stream and 2 for a datagram socket; negative means failure. */
    @JvmStatic external fun socket(h: Long, type: Int): Int
    @JvmStatic external fun close(h: Long, fd: Int)
    @JvmStatic external fun shutdown(h: Long, fd: Int, how: Int)
    @JvmStatic external fun setTimeout(h: Long, fd: Int, ms: Int)
    @JvmStatic external fun setReuseAddress(h: Long, fd: Int, on: Boolean)
    @JvmStatic external fun setReceiveBufferSize(h: Long, fd: Int, size: Int)
    @JvmStatic external fun getReceiveBufferSize(h: Long, fd: Int): Int
    @JvmStatic external fun getSendBufferSize(h: Long, fd: Int): Int
    @JvmStatic external fun bind(h: Long, fd: Int, addr: ByteArray, port: Int)
    @JvmStatic external fun listen(h: Long, fd: Int, backlog: Int)
    @JvmStatic external fun getLocalPort(h: Long, fd: Int): Int
    @JvmStatic external fun accept(h: Long, fd: Int): Int
    @JvmStatic external fun getPeerAddress(h: Long, fd: Int): ByteArray
    @JvmStatic external fun getPeerPort(h: Long, fd: Int): Int
    @JvmStatic external fun connect(h: Long, fd: Int, addr: ByteArray, port: Int, timeoutMs: Int)
    /** -1 is the end of the stream. */
    @JvmStatic external fun read(h: Long, fd: Int, b: ByteArray, off: Int, len: Int): Int
    @JvmStatic external fun write(h: Long, fd: Int, b: ByteArray, off: Int, len: Int): Int
    @JvmStatic external fun setTcpNoDelay(h: Long, fd: Int, on: Boolean)
    @JvmStatic external fun setKeepAlive(h: Long, fd: Int, on: Boolean)
    @JvmStatic external fun setSoLinger(h: Long, fd: Int, on: Boolean, seconds: Int)
    @JvmStatic external fun sendto(h: Long, fd: Int, b: ByteArray, off: Int, len: Int, addr: ByteArray, port: Int): Int
    /** Fills srcAddr (16 bytes) and srcPort[0] with the sender. */
    @JvmStatic external fun recvfrom(h: Long, fd: Int, b: ByteArray, off: Int, len: Int, srcAddr: ByteArray, srcPort: IntArray): Int
}
