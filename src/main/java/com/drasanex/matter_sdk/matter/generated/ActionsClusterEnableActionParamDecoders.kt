/*
 * Converts the positional pair [actionID, invokeID]. actionID must be a boxed Int, and invokeID is
 * optional and widened to Long.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter
import java.util.Optional

class ActionsClusterEnableActionParamDecoders :
    YeeConverter<List<*>, List<*>> {
    override fun convert(source: List<*>): List<*> {
    
        val tmpArgsactionID0 = source[0]
        val typedArgsactionID0 = tmpArgsactionID0 as Int        
        
        val tmpArgsinvokeID1 = source[1]
        // Null gives an empty Optional. A Number such as Int 12 gives Optional.of(12L).
        val typedArgsinvokeID1 = Optional.ofNullable((tmpArgsinvokeID1 as Number?)?.toLong())

        return listOf(typedArgsactionID0,typedArgsinvokeID1)
        
    }
}
