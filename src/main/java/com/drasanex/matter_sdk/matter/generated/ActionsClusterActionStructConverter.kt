/*
 * Builds a ChipStructs.ActionsClusterActionStruct from a string-keyed map. It reads six keys and
 * passes null for any key that is absent or maps to null.
 */
package com.drasanex.matter_sdk.matter.generated

import chip.devicecontroller.ChipStructs
import com.drasanex.matter_sdk.common.YeeConverter

class ActionsClusterActionStructConverter :
    YeeConverter<Map<String, *>, ChipStructs.ActionsClusterActionStruct> {
    override fun convert(source: Map<String, *>): ChipStructs.ActionsClusterActionStruct {
        // Every Int field here needs a boxed Int. A Long such as 3L throws ClassCastException
        // rather than narrowing.
        val actionIDTlvValue = source.get("actionID")?.let{
            it as Int
        }
        val nameTlvValue = source.get("name")?.let{
            it as String
        }
        val typeTlvValue = source.get("type")?.let{
            it as Int
        }
        val endpointListIDTlvValue = source.get("endpointListID")?.let{
            it as Int
        }
        val supportedCommandsTlvValue = source.get("supportedCommands")?.let{
            it as Int
        }
        val stateTlvValue = source.get("state")?.let{
            it as Int
        }
        // The arguments follow the struct constructor's parameter order. Swapping two of the Int
        // fields would still compile but would fill the wrong fields.
        return ChipStructs.ActionsClusterActionStruct(    
            actionIDTlvValue,        
            nameTlvValue,        
            typeTlvValue,        
            endpointListIDTlvValue,        
            supportedCommandsTlvValue,        
            stateTlvValue)
    }
}
