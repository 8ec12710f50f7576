/*
 * Unpacks a one-element list into its required Int argument and returns it in a new list.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter

class AudioOutputClusterSelectOutputParamDecoders : YeeConverter<List<Any?>, List<Any?>> {
    override fun convert(source: List<Any?>): List<Any?> {
        val index = source[0] as Int
        return listOf(index)
    }
}
