/*
 * Holds one shared, preconfigured Gson and converts objects by round-tripping through JSON text:
 * serialize with toJson, then parse into the requested class or into a string-keyed map. Both
 * steps use the same registered adapters for the map type and Optional.
 */
package com.drasanex.matter_sdk.utils.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.Optional

/// gsonTool preset
class GsonTools {

    companion object {
        //自定义的类用于使用Gson转化Optional类，解决GsonAdapter不能直接序列化Optional类问题
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(
                object : TypeToken<Map<String, Any>>() {}.type,
                MapDeserializerDoubleAsIntFix()
            )
            .registerTypeAdapter(Optional::class.java, OptionalSerialize())
            .create()

        fun fromJson(obj: Any?, clazz: Class<*>): Any {
            val str = gson.toJson(obj)
            return  gson.fromJson(str, clazz)
        }
        fun toJsonString(obj: Any): String {
            return gson.toJson(obj)
        }

        /*
        * 将Object对象里面的属性和值转化成一个Map对象
        *
        * @param obj
        * @return */
        fun translateObjectToMap(obj: Any?): Map<String, Any>? {
            val str = gson.toJson(obj)
            return gson.fromJson(str, object : TypeToken<Map<String, Any>>() {}.type)
        }

        fun translateObjectToMutableMap(obj: Any?): MutableMap<String, Any> {
            // A null from translateObjectToMap, such as for a null obj serialized as "null",
            // becomes an empty mutable map.
            return (translateObjectToMap(obj) ?: return mutableMapOf()).toMutableMap()
        }
    }
}
