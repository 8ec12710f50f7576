/*
 * Unpacks a two-element list into a required Int and a required String, and a null in either
 * position fails the cast.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter

class AudioOutputClusterRenameOutputParamDecoders : YeeConverter<List<Any?>, List<Any?>> {
    override fun convert(source: List<Any?>): List<Any?> {
        val index = source[0] as Int
        val name = source[1] as String
        return listOf(index, name)
    }
}
