/*
 * Converts positional arguments [actionID, invokeID, duration] into typed values. Only invokeID
 * may be null, and a list shorter than three throws IndexOutOfBoundsException.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter
import java.util.Optional

class ActionsClusterEnableActionWithDurationParamDecoders :
    YeeConverter<List<*>, List<*>> {
    override fun convert(source: List<*>): List<*> {
    
        val tmpArgsactionID0 = source[0]
        val typedArgsactionID0 = tmpArgsactionID0 as Int        
        
        val tmpArgsinvokeID1 = source[1]
        val typedArgsinvokeID1 = Optional.ofNullable((tmpArgsinvokeID1 as Number?)?.toLong())
        
        val tmpArgsduration2 = source[2]
        // The cast to Number lets Int or Long inputs through, and both come out as Long, so 45
        // becomes 45L. A null duration throws.
        val typedArgsduration2 = (tmpArgsduration2 as Number).toLong()

        return listOf(typedArgsactionID0,typedArgsinvokeID1,typedArgsduration2)
        
    }
}
