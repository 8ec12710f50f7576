/*
 * Turns JSON object text into nested maps and lists whose leaves are String, Boolean, Int, Long,
 * Double or null. Each number takes the first type that parses, and whole numbers past Long range
 * stay as text. The top level must be an object, or jsonObject throws.
 */
package com.drasanex.matter_sdk.utils

import java.math.BigDecimal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

object JsonUtils {
    // Integers past Long range stay as text (see convertJsonPrimitive).
    fun parseJsonWithBigIntAsString(json: String): Map<String, Any> = jsonObjectToMap(Json.parseToJsonElement(json).jsonObject)
}

fun jsonObjectToMap(jsonObject: JsonObject): Map<String, Any> {
    val map = mutableMapOf<String, Any?>()
    for ((key, value) in jsonObject) {
        map[key] = when (value) {
            is JsonObject -> jsonObjectToMap(value)
            is JsonArray -> value.map { (it as? JsonObject)?.let { element -> jsonObjectToMap(element) } ?: convertJsonPrimitive(it as JsonPrimitive) }
            is JsonPrimitive -> {
                 convertJsonPrimitive(value)
            }
            else -> value
        }
    }
    // JSON null values come through as null entries despite the non-null value type.
    return map as Map<String, Any>
}

private fun convertJsonPrimitive(value: JsonPrimitive): Any? {
    return when {
        // Strings are checked first so quoted "true" stays text; Int before Long makes 7 an Int
        // and 3000000000 a Long.
        value.isString -> {
            return value.content
        }
        value.booleanOrNull != null -> value.boolean
        value.intOrNull != null -> value.int
        value.longOrNull != null -> value.long
        // Only reached by numbers beyond Long, e.g. 12345678901234567890 stays a string, while 1.5
        // has a fraction and becomes Double.
        isBigInt(value.content) -> value.content
        value.doubleOrNull != null -> value.double
        else -> null
    }
}

// An integer that loses precision when converted to double
private fun isBigInt(value: String): Boolean {
    return try {
        val decimal = value.toBigDecimal()
        (0 >= decimal.scale()) && BigDecimal(decimal.toDouble()) != decimal.stripTrailingZeros()
    } catch (e: NumberFormatException) {
        false
    }
}
