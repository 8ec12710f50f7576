/*
 * Turns a Gson JSON object tree into plain Java collections. deserialize checks the root, then
 * readObject and readArray recurse through read, which passes each node to the matching reader.
 * Objects become insertion-ordered maps, arrays become lists and JSON null becomes null.
 * Primitives become a Boolean, String, Long or Double, or the number's original text. readNumber
 * chooses among the number forms, so whole numbers come back as Long rather than as Gson's usual
 * Double.
 */
package com.drasanex.matter_sdk.utils.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gson Map adapter variant that narrows integral {@code double} values to {@link Long}
 * when safe.
 */
public class MapDeserializerDoubleAsIntFix implements JsonDeserializer<Map<String, Object>> {
    private static final BigInteger LONG_MIN = BigInteger.valueOf(Long.MIN_VALUE);
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    /**
     * This is 2^53 − 1, the largest magnitude up to which every integer fits exactly in a double,
     * the same value as JavaScript's Number.MAX_SAFE_INTEGER.
     */
    private static final BigInteger MAX_SAFE_INTEGER = BigInteger.valueOf(9_007_199_254_740_991L);

    /**
     * Dispatches one node by its kind, so the recursion goes as deep as the JSON nesting.
     */
    private Object read(JsonElement in) {
        if (in == null || in.isJsonNull()) {
            return null;
        }

        if (in.isJsonArray()) {
            return readArray(in.getAsJsonArray());
        }

        if (in.isJsonObject()) {
            return readObject(in.getAsJsonObject());
        }

        if (in.isJsonPrimitive()) {
            return readPrimitive(in.getAsJsonPrimitive());
        }

        return null;
    }

    private List<Object> readArray(JsonArray in) {
        List<Object> list = new ArrayList<>();

        for (JsonElement element : in) {
            list.add(read(element));
        }

        return list;
    }

    // 数字
    private Object readNumber(JsonPrimitive primitive) {
        // Works from the number's text rather than its double value, so digits beyond double
        // precision are not lost before the checks below.
        String raw = primitive.getAsString();

        BigDecimal decimal;
        try {
            decimal = new BigDecimal(raw);
        } catch (NumberFormatException e) {
            // Text that BigDecimal cannot parse, such as NaN, falls back to Gson's own double
            // conversion.
            return primitive.getAsDouble();
        }

        // Removing trailing zeros gives 1.0 a scale of 0 and turns 1e2 into 1E+2 with a scale of
        // −2, so both take the integer branch.
        BigDecimal stripped = decimal.stripTrailingZeros();

        // 整数优先改成Long
        // 1.0 to 1
        // 1.5 stay 1.5
        if (stripped.scale() <= 0) {
            BigInteger exact;
            try {
                exact = stripped.toBigIntegerExact();
            } catch (ArithmeticException e) {
                // 无法精确转换为整数，保留为字符串
                return raw;
            }

            // Java long 范围
            if (exact.compareTo(LONG_MIN) < 0 || exact.compareTo(LONG_MAX) > 0) {
                return raw;
            }

            // JavaScript Number 安全整数范围
            if (exact.abs().compareTo(MAX_SAFE_INTEGER) <= 0) {
                // For example, 100 or −42 pass this check and return as Long, while
                // 9007199254740992 exceeds the bound and falls through.
                return exact.longValue();
            }

            // Whole numbers beyond ±(2^53 − 1) keep their exact text, for example
            // "9007199254740993", instead of being rounded.
            return raw;
        }

        // Fractional values such as 2.50 return as the Double 2.5, so any precision beyond a
        // double is lost here.
        return stripped.doubleValue();
    }

    private Map<String, Object> readObject(JsonObject in) {
        // LinkedHashMap keeps the keys in the order that JsonObject iterates them.
        Map<String, Object> map = new LinkedHashMap<>();

        for (Map.Entry<String, JsonElement> entry : in.entrySet()) {
            map.put(entry.getKey(), read(entry.getValue()));
        }

        return map;
    }

    /**
     * Strings stay strings even when they look numeric, so "5" stays "5". Only JSON number tokens
     * reach readNumber.
     */
    private Object readPrimitive(JsonPrimitive primitive) {
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }

        if (primitive.isString()) {
            return primitive.getAsString();
        }

        if (primitive.isNumber()) {
            return readNumber(primitive);
        }

        return null;
    }

    @Override
    public Map<String, Object> deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context
    ) {
        // A JSON null root gives a null map rather than an empty one.
        if (json == null || json.isJsonNull()) {
            return null;
        }

        // Arrays and primitives at the root are rejected with a message such as "Expected
        // JsonObject but was JsonArray".
        if (!json.isJsonObject()) {
            throw new JsonParseException(
                    "Expected JsonObject but was " + json.getClass().getSimpleName()
            );
        }

        return readObject(json.getAsJsonObject());
    }
}
