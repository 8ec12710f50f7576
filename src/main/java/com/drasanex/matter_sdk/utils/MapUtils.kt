package com.drasanex.matter_sdk.utils

import com.drasanex.matter_sdk.matter.MatterSDKLogD
import java.math.BigInteger
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Map 工具类
 * 提供从 Map 中安全获取各种类型值的工具方法
 */
class MapUtils {
    /**
     * All getters below treat a missing key and a key mapped to null the same way.
     */
    companion object {
        private const val TAG = "MapUtils"
        /**
         * 从 Map 中获取 BigInteger 值（必须存在且非空）
         * - 不允许 Double、Float 类型，会抛出异常
         * - BigDecimal 如果没有小数部分（即 stripTrailingZeros() 后 scale() <= 0），会使用 toBigIntegerExact() 转换，避免精度丢失
         * - 如果值不存在或为空，抛出异常
         * - 如果值不是数字类型或字符串，抛出异常
         * - 如果 BigDecimal 有小数部分，抛出异常
         * 
         * @param map 要获取值的 Map
         * @param key 键名
         * @return BigInteger 值
         * @throws IllegalArgumentException 如果值不存在或为空、不是数字类型或字符串、是浮点数、有小数部分，或无法转换
         */
        fun getBigIntegerValueFromMap(map: Map<*, *>, key: String): BigInteger {
            val value = map[key] ?: throw IllegalArgumentException("Value for key '$key' is null")

            return try {
                when (value) {
                    is Double, is Float -> {
                        // 不允许 Float 和 Double 类型
                        throw IllegalArgumentException(
                            "Float/Double not allowed for BigInteger: $value"
                        )
                    }
                    is java.math.BigDecimal -> {
                        // 如果 BigDecimal 没有小数部分，使用 toBigIntegerExact() 转换
                        // 否则抛出异常
                        val scale = value.stripTrailingZeros().scale()
                        // stripTrailingZeros lets whole values through: 2.00 becomes 2 (scale 0)
                        // and 1E+3 has scale -3, both accepted; 1.50 becomes 1.5 (scale 1) and is
                        // rejected.
                        if (scale <= 0) {
                            // 没有小数部分或只有0，可以安全转换
                            value.stripTrailingZeros().toBigIntegerExact()
                        } else {
                            // 有小数部分，抛出异常
                            throw IllegalArgumentException(
                                "BigDecimal has fractional part, cannot convert to BigInteger: $value"
                            )
                        }
                    }
                    is BigInteger -> value
                    is Number -> {
                        // 对于其他 Number 类型（Int, Long Short Byte等），直接转换为 BigInteger
                        BigInteger(value.toString())
                    }
                    is String -> {
                        // Only surrounding whitespace is removed; "1.0", "" or "1e3" make
                        // BigInteger throw NumberFormatException.
                        BigInteger(value.trim())
                    }
                    else -> {
                        throw IllegalArgumentException(
                            "Value for key '$key' is not a number or string: ${value::class.java.simpleName}"
                        )
                    }
                }
            } catch (e: IllegalArgumentException) {
                // NumberFormatException is a subclass of IllegalArgumentException, so a malformed
                // string leaves through here unwrapped rather than through the wrapping branch
                // below.
                throw e // 重新抛出我们自定义的异常
            } catch (e: Exception) {
                throw IllegalArgumentException(
                    "Cannot convert '$value' to BigInteger for key '$key'",
                    e
                )
            }.also { result ->
                MatterSDKLogD(TAG, "从Map获取BigInteger值 - key: %s, value: %s", key, result.toString())
            }
        }

        /**
         * 从 Map 中获取 BigInteger 值（可为空）
         * - Double、Float 类型返回 null
         * - BigDecimal 如果没有小数部分（即 stripTrailingZeros() 后 scale() <= 0），会使用 toBigIntegerExact() 转换，避免精度丢失
         * - 如果值不存在或为空，返回 null
         * - 如果值不是数字类型或字符串，或无法转换，返回 null
         * - 如果 BigDecimal 有小数部分，返回 null
         * 
         * @param map 要获取值的 Map
         * @param key 键名
         * @return BigInteger 值或 null
         */
        fun getBigIntegerOrNullValueFromMap(map: Map<*, *>, key: String): BigInteger? {
            val value = map[key] ?: return null

            return try {
                when (value) {
                    is Double, is Float -> {
                        // 不允许 Float 和 Double 类型
                        null
                    }
                    is java.math.BigDecimal -> {
                        // 如果 BigDecimal 没有小数部分，使用 toBigIntegerExact() 转换
                        // 否则返回 null
                        val scale = value.stripTrailingZeros().scale()
                        if (scale <= 0) {
                            // 没有小数部分或只有0，可以安全转换
                            value.stripTrailingZeros().toBigIntegerExact()
                        } else {
                            // 有小数部分，返回 null
                            null
                        }
                    }
                    is BigInteger -> value
                    is Number -> {
                        // 对于其他 Number 类型（Int, Long Short Byte 等），直接转换为 BigInteger
                        BigInteger(value.toString())
                    }
                    is String -> BigInteger(value.trim())
                    else -> {
                        null
                    }
                }
            } catch (e: Exception) {
                // Every conversion failure, malformed strings included, becomes null, so callers
                // cannot tell bad input from a missing key.
                null
            }.also { result ->
                MatterSDKLogD(TAG, "从Map获取BigInteger值(可为空) - key: %s, value: %s", key, result?.toString() ?: "null")
            }
        }

        /**
         * 从 Map 中获取 Int 值（必须存在且非空）
         * - 如果值是 Number 类型，直接转换为 Int（可能丢失精度）
         * - 如果值是 String 类型，使用 toIntOrNull() 转换，返回 null 时会抛出异常
         * - 如果值不存在或为空，抛出异常
         * 
         * @param map 要获取值的 Map
         * @param key 键名
         * @return Int 值
         * @throws IllegalArgumentException 如果值不存在或为空、不是数字类型或字符串，或字符串无法转换为 Int
         */
        fun getIntValueFromMap(map: Map<*, *>, key: String): Int {
            // There is no null check first: a missing key falls to the else branch and is reported
            // as not a number, with class name null.
            val value = map[key]
            // Number.toInt() neither rounds nor range-checks: a Double 3.9 gives 3, and a Long
            // 4294967297 wraps to 1.
            return when (value) {
                is Number -> value.toInt()
                is String -> {
                    // The string is not trimmed, unlike the BigInteger helpers, so " 5" and "5.0"
                    // are rejected.
                    val result = value.toIntOrNull()
                    if (result == null) {
                        throw IllegalArgumentException("Cannot convert string '$value' to Int for key '$key'")
                    }
                    result
                }
                else -> {
                    throw IllegalArgumentException(
                        "Value for key '$key' is not a number or string: ${value?.javaClass?.simpleName}"
                    )
                }
            }.also { result ->
                MatterSDKLogD(TAG, "从Map获取Int值 - key: %s, value: %d", key, result)
            }
        }

        /**
         * 从 Map 中获取 Int 值（可为空）
         * - 如果值是 Number 类型，直接转换为 Int（可能丢失精度）
         * - 如果值是 String 类型，使用 toIntOrNull() 转换，返回 null 时会返回 null
         * - 如果值不存在或为空，返回 null
         * - 如果值不是数字类型，返回 null
         * 
         * @param map 要获取值的 Map
         * @param key 键名
         * @return Int 值或 null
         */
        fun getIntOrNullValueFromMap(map: Map<*, *>, key: String): Int? {
            val value = map[key] 
            // Same truncation as getIntValueFromMap; an out-of-range, decimal or space-padded
            // string gives null instead of an error.
            return when (value) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull()
                else -> null
            }.also { result ->
                MatterSDKLogD(TAG, "从Map获取Int值(可为空) - key: %s, value: %s", key, result?.toString() ?: "null")
            }
        }

        /**
         * 从 Map 中获取 Long 值（必须存在且非空）
         * - 如果值是 Number 类型，直接转换为 Long（可能丢失精度）
         * - 如果值是 String 类型，使用 toLongOrNull() 转换，返回 null 时会抛出异常
         * - 如果值不存在或为空，抛出异常
         * 
         * @param map 要获取值的 Map
         * @param key 键名
         * @return Long 值
         * @throws IllegalArgumentException 如果值不存在或为空、不是数字类型或字符串，或字符串无法转换为 Long
         */
        fun getLongValueFromMap(map: Map<*, *>, key: String): Long {
            val value = map[key]
            // Number.toLong() is not range-checked: a Double 2.9 gives 2, and a BigInteger wider
            // than 64 bits keeps only its low 64 bits.
            return when (value) {
                is Number -> value.toLong()
                is String -> {
                    // Untrimmed parse; "9223372036854775808" overflows Long and is rejected.
                    val result = value.toLongOrNull()
                    if (result == null) {
                        throw IllegalArgumentException("Cannot convert string '$value' to Long for key '$key'")
                    }
                    result
                }
                else -> {
                    throw IllegalArgumentException(
                        "Value for key '$key' is not a number or string: ${value?.javaClass?.simpleName}"
                    )
                }
            }.also { result ->
                MatterSDKLogD(TAG, "从Map获取Long值 - key: %s, value: %d", key, result)
            }
        }

        /**
         * 从 Map 中获取 Long 值（可为空）
         * - 如果值是 Number 类型，直接转换为 Long（可能丢失精度）
         * - 如果值是 String 类型，使用 toLongOrNull() 转换，返回 null 时会返回 null
         * - 如果值不存在或为空，返回 null
         * - 如果值不是数字类型，返回 null
         * 
         * @param map 要获取值的 Map
         * @param key 键名
         * @return Long 值或 null
         */
        fun getLongOrNullValueFromMap(map: Map<*, *>, key: String): Long? {
            val value = map[key] 
            // Same conversions as getLongValueFromMap, with every failure giving null.
            return when (value) {
                is Number -> value.toLong()
                is String -> value.toLongOrNull()
                else -> null
            }.also { result ->
                MatterSDKLogD(TAG, "从Map获取Long值(可为空) - key: %s, value: %s", key, result?.toString() ?: "null")
            }
        }

        /**
         * 从 Map 中获取 uint64 十进制字符串（必须存在且非空）
         * - 返回无符号十进制字符串
         * - 支持输入类型：Number（拒绝 Double/Float）、数字字符串、BigInteger（非负）、BigDecimal（无小数部分）
         * - 超过 uint64 最大值时抛出异常
         *
         * @param map 要获取值的 Map
         * @param key 键名
         * @return uint64 十进制字符串（非负整数）
         * @throws IllegalArgumentException 如果值不存在或为空、不是数字类型、含小数、负数、超出 uint64 范围，或字符串非法
         */
        fun getUInt64StringValueFromMap(map: Map<*, *>, key: String): String {
            // Each branch only produces a candidate string; sign, digit count and range are all
            // checked afterwards against one regex and one limit.
            val value = map[key] ?: throw IllegalArgumentException("Value for key '$key' is null")
            return try {
                when (value) {
                    is BigInteger -> {
                        // A negative BigInteger prints with a leading '-' and is rejected by the
                        // regex below.
                        value.toString(10)
                    }
                    is java.math.BigDecimal -> {
                        val scale = value.stripTrailingZeros().scale()
                        if (scale > 0) {
                            throw IllegalArgumentException("BigDecimal has fractional part, not a valid uint64: $value")
                        }
                        // toPlainString avoids exponent form: BigDecimal 1E+3 gives "1000", not
                        // "1E+3", which the regex would reject.
                        value.stripTrailingZeros().toPlainString()
                    }
                    is Double, is Float -> {
                        throw IllegalArgumentException("Float/Double not allowed for uint64: $value")
                    }
                    is Number -> {
                        // Narrowed through toLong(), so a negative Int gives "-1" and fails the
                        // regex below.
                        value.toLong().toString()
                    }
                    is String -> {
                        // Only trimmed here; sign, leading zeros and range are handled below.
                        value.trim()
                    }
                    else -> throw IllegalArgumentException(
                        "Value for key '$key' is not a number or string: ${value::class.java.simpleName}"
                    )
                }
            } catch (e: IllegalArgumentException) {
                throw e
            } catch (e: Exception) {
                throw IllegalArgumentException("Invalid value for key '$key': $value", e)
            }.let { decimalStr ->
                if (!UINT64_DECIMAL.matches(decimalStr)) {
                    throw IllegalArgumentException("Invalid uint64 format for key '$key': '$decimalStr' (must be non-negative decimal integer)")
                }
                val big = BigInteger(decimalStr)
                // The regex allows 20 digits, the length of 2^64 - 1, but some 20-digit strings
                // exceed it, so the value is compared too.
                if (big > MAX_UINT64) {
                    throw IllegalArgumentException(
                        "Value exceeds uint64 max for key '$key': ${big.toString(10)} (max: ${MAX_UINT64.toString()})"
                    )
                }
                // Reprinting through BigInteger drops leading zeros: "00042" returns "42".
                val out = big.toString(10)
                MatterSDKLogD(TAG, "从Map获取UInt64String值 - key: %s, value: %s", key, out)
                out
            }
        }

        /**
         * 从 Map 中获取 uint64 十进制字符串（可为空）
         * - 规则：仅接受非负十进制整数；小数、负数、非数字返回 null
         * - 支持输入类型：Number（拒绝 Double/Float）、数字字符串、BigInteger（非负）、BigDecimal（无小数部分）
         * - 超过 uint64 最大值时返回 null
         *
         * @param map 要获取值的 Map
         * @param key 键名
         * @return uint64 十进制字符串或 null
         */
        fun getUInt64StringOrNullValueFromMap(map: Map<*, *>, key: String): String? {
            val value = map[key]
            return if (value == null) {
                null
            } else {
                try {
                    // The return null statements in this when and in the following also block are
                    // non-local: also is inline, so a failed check exits the whole function with
                    // null.
                    when (value) {
                        is BigInteger -> {
                            value.toString(10)
                        }
                        is java.math.BigDecimal -> {
                            val scale = value.stripTrailingZeros().scale()
                            if (scale > 0) return null
                            value.stripTrailingZeros().toPlainString()
                        }
                        is Double, is Float -> {
                            null
                        }
                        is Number -> {
                            value.toLong().toString()
                        }
                        is String -> {
                            value.trim()
                        }
                        else -> null
                    }?.also { s ->
                        if (!UINT64_DECIMAL.matches(s)) return null
                        val big = BigInteger(s)
                        if (big > MAX_UINT64) return null
                    }?.let { validated ->
                        BigInteger(validated).toString(10)
                    }
                } catch (e: Exception) {
                    // Any other exception is swallowed and reported as null.
                    null
                }
            }
        }

        /**
         * Bounds only length and characters: no sign, spaces or empty string pass; MAX_UINT64
         * (2^64 - 1) bounds the value.
         */
        private val UINT64_DECIMAL = Regex("^[0-9]{1,20}\$")
        private val MAX_UINT64 = BigInteger("18446744073709551615")

        /**
         * 将 JSONArray 转为 List<Any>
         */
        @Throws(JSONException::class)
        fun toList(array: JSONArray): List<Any> {
            val list: MutableList<Any> = ArrayList<Any>()
            val len = array.length()
            for (i in 0..<len) {
                // JSON null comes back as JSONObject.NULL, a non-null sentinel, so the list never
                // holds a Kotlin null.
                var value = array.get(i)
                if (value is JSONArray) {
                    // Nested arrays and objects are converted recursively, so the result holds no
                    // JSONArray or JSONObject; depth is bounded only by the call stack.
                    value = toList(value)
                } else if (value is JSONObject) {
                    value = toMap(value)
                }
                list.add(value)
            }
            return list
        }

        /**
         * 将JSONObject中的key和value转为Map对象
         */
        @Throws(JSONException::class)
        fun toMap(jsonobj: JSONObject): Map<String, Any> {
            // HashMap does not keep the JSON key order.
            var mutablemap: MutableMap<String, Any> = HashMap()
            val i = jsonobj.keys()
            while (i.hasNext()) {
                val key = i.next()
                // A JSON null is stored as JSONObject.NULL, which the getters above treat as a
                // non-number: the OrNull variants return null, the others throw.
                var value = jsonobj.get(key)
                if (value is JSONArray) {
                    value = toList(value)
                } else if (value is JSONObject) {
                    value = toMap(value)
                }
                mutablemap[key] = value
            }
            return mutablemap
        }
    }
}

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
