package com.drasanex.matter_sdk.utils

import java.math.BigInteger

/**
 * BigInteger 扩展函数（Map）
 */
fun Map<*, *>.getBigInteger(key: String): BigInteger {
    // Throws IllegalArgumentException on a missing key, null, Float/Double or fractional value.
    return MapUtils.getBigIntegerValueFromMap(this, key)
}

/**
 * Returns null in every case where getBigInteger would throw.
 */
fun Map<*, *>.getBigIntegerOrNull(key: String): BigInteger? {
    return MapUtils.getBigIntegerOrNullValueFromMap(this, key)
}

/**
 * Int 扩展函数（Map）
 */
fun Map<*, *>.getInt(key: String): Int {
    // Numbers are truncated to Int without a range check.
    return MapUtils.getIntValueFromMap(this, key)
}

fun Map<*, *>.getIntOrNull(key: String): Int? {
    return MapUtils.getIntOrNullValueFromMap(this, key)
}

/**
 * Long 扩展函数（Map）
 */
fun Map<*, *>.getLong(key: String): Long {
    return MapUtils.getLongValueFromMap(this, key)
}

fun Map<*, *>.getLongOrNull(key: String): Long? {
    return MapUtils.getLongOrNullValueFromMap(this, key)
}

/**
 * UInt64 Decimal String 扩展函数（Map）
 */
fun Map<*, *>.getUInt64String(key: String): String {
    // Result is canonical: no sign, no leading zeros, at most 2^64 - 1.
    return MapUtils.getUInt64StringValueFromMap(this, key)
}

fun Map<*, *>.getUInt64StringOrNull(key: String): String? {
    return MapUtils.getUInt64StringOrNullValueFromMap(this, key)
}
