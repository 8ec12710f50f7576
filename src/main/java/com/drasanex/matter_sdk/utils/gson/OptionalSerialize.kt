/*
 * Converts Optional values to and from their bare JSON form. serialize writes the contained value
 * or JSON null, and deserialize reads the element as the Optional's type argument and wraps the
 * result. An empty Optional and a null reference both write null, and reading null gives an empty
 * Optional.
 */
package com.drasanex.matter_sdk.utils.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Optional

//序列化时将是java.util.Optional类型的转化为普通的类型
class OptionalSerialize : JsonSerializer<Optional<*>?>,
    JsonDeserializer<Optional<*>> {

    override fun serialize(src: Optional<*>?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return if (src != null) {
            if (src.isPresent) context?.serialize(src.get())!!
            else JsonNull.INSTANCE
        } else {
            JsonNull.INSTANCE
        }
    }



    //反序列化时将普通的类型，包装成Optional<*>类型，给原来是java.util.Optional类型的属性赋值
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Optional<*> {
        // typeOfT must be parameterized; for Optional<String> this picks String.
        val actualTypeArgument: Type = (typeOfT as ParameterizedType).actualTypeArguments[0]
        val obj: Any? = context!!.deserialize<Any>(json, actualTypeArgument)
        return Optional.ofNullable(obj)
    }
}
