/*
 * Pairs a numeric type with its value bytes. Neither is bounded or checked here.
 */
package com.evvelin.xcertplay.airplay

class Tlv8Item(val type: Int, val value: ByteArray)
