/*
 * Turns a two-element positional list into an Int and an optional Long, wrapping a null second
 * element as an empty Optional.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter
import java.util.Optional

class ActionsClusterStopActionParamDecoders : YeeConverter<List<Any?>, List<Any?>> {
    override fun convert(source: List<Any?>): List<Any?> {
        val actionID = source[0] as Int
        val invokeID = Optional.ofNullable((source[1] as Number?)?.toLong())
        return listOf(actionID, invokeID)
    }
}
