/*
 * Reinterprets signed Java integers as unsigned values for plist use, either as a number or as
 * decimal text.
 */
package com.evvelin.xcertplay.airplay

import java.math.BigInteger

/**
 * A negative Int or Long becomes its unsigned BigInteger (Int -1 gives 4294967295); other values
 * pass through unchanged.
 */
fun unsignedPlistInteger(value: Any?): Any = when (value) {
    is Long -> if (value >= 0L) value else BigInteger(java.lang.Long.toUnsignedString(value))
    is Int -> if (value >= 0) value else BigInteger(java.lang.Integer.toUnsignedString(value))
    // A missing value counts as zero.
    null -> 0L
    else -> value
}

/**
 * Short and Byte are masked to their bit width (Byte -1 gives "255"); a negative BigInteger or a
 * non-number yields null.
 */
fun unsignedPlistDecimal(value: Any?): String? = when (value) {
    is Long -> java.lang.Long.toUnsignedString(value)
    is Int -> java.lang.Integer.toUnsignedString(value)
    is Short -> (value.toInt() and 0xffff).toString()
    is Byte -> (value.toInt() and 0xff).toString()
    is BigInteger -> value.takeIf { it.signum() >= 0 }?.toString()
    is Number -> java.lang.Long.toUnsignedString(value.toLong())
    else -> null
}
