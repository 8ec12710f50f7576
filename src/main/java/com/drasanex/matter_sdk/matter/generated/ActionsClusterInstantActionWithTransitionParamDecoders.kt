/*
 * Converts positional arguments [actionID, invokeID, transitionTime] into typed values in the same
 * order. A list with fewer than three elements throws IndexOutOfBoundsException.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter
import java.util.Optional

class ActionsClusterInstantActionWithTransitionParamDecoders :
    YeeConverter<List<*>, List<*>> {
    override fun convert(source: List<*>): List<*> {
    
        val tmpArgsactionID0 = source[0]
        val typedArgsactionID0 = tmpArgsactionID0 as Int        
        
        val tmpArgsinvokeID1 = source[1]
        val typedArgsinvokeID1 = Optional.ofNullable((tmpArgsinvokeID1 as Number?)?.toLong())
        
        val tmpArgstransitionTime2 = source[2]
        // transitionTime must be a non-null boxed Int. A Long or a null value throws instead of
        // being converted.
        val typedArgstransitionTime2 = tmpArgstransitionTime2 as Int

        return listOf(typedArgsactionID0,typedArgsinvokeID1,typedArgstransitionTime2)
        
    }
}
