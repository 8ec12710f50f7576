/*
 * Turns a three-element positional list into typed arguments: an Int, an optional Long and a
 * required Long.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter
import java.util.Optional

class ActionsClusterStartActionWithDurationParamDecoders : YeeConverter<List<Any?>, List<Any?>> {
    override fun convert(source: List<Any?>): List<Any?> {
        val actionID = source[0] as Int
        // A null element becomes an empty Optional, and any Number subtype is widened to Long.
        val invokeID = Optional.ofNullable((source[1] as Number?)?.toLong())
        val duration = (source[2] as Number).toLong()
        return listOf(actionID, invokeID, duration)
    }
}
