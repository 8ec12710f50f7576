package com.drasanex.matter_sdk.utils

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Treats 64-bit JVM longs as unsigned uint64 values. */
object UInt64Utils {
    private val U64_MOD: BigInteger = BigInteger.ONE.shiftLeft(64)

    /** Parses a decimal string and wraps it modulo 2^64; no range check is done. */
    fun decStringToLongUnsafe(dec: String): Long {
        // The value wraps instead of being rejected: "-1" and "18446744073709551615" both give
        // -1L. Text that is not a decimal number makes BigInteger throw NumberFormatException.
        val bi = BigInteger(dec).mod(U64_MOD)
        var bytes = bi.toByteArray()
        // bytes may be 9 long (leading sign byte) or shorter than 8; left-pad to 8
        val buf = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN)

        // Keep only the low 8 bytes
        if (bytes.size > 8) {
            // 2^64-1 serializes as 00 followed by eight FF bytes. Dropping the leading sign byte
            // leaves eight FF bytes, which is -1L.
            bytes = bytes.copyOfRange(bytes.size - 8, bytes.size)
        }
        // Right-align the value
        buf.position(8 - bytes.size)
        // Short values go in the low bytes. For "1", [01] is placed at index 7 and the leading
        // zeros stay.
        buf.put(bytes)
        // Sets the limit to 8 and rewinds, so the long reads all eight bytes.
        buf.flip()
        return buf.long
    }

    /** Compares two values as unsigned. */
    fun equalsUnsigned(a: Long, b: Long): Boolean = a.toULong() == b.toULong()

    /** Converts an unsigned 64-bit value to a non-negative BigInteger. */
    @Suppress("unused")
    fun longToBigIntegerUnsigned(v: Long): BigInteger {
        val bb = ByteBuffer.allocate(Long.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN).putLong(v)
        // Signum 1 reads the bytes as a magnitude, so -1L becomes 2^64-1.
        return BigInteger(1, bb.array())
    }

    /** Formats an unsigned 64-bit value as a decimal string. */
    @Suppress("unused")
    fun longToDecStringUnsigned(v: Long): String = v.toULong().toString()
}
