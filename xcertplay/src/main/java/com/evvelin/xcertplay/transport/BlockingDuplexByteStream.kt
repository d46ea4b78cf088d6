package com.evvelin.xcertplay.transport

/**
 * A two-way byte stream with blocking reads and writes, such as the iAP2 tunnel inside an AirPlay
 * session.
 */
interface BlockingDuplexByteStream
