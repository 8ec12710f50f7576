/*
 * Builds a ChipStructs.ActionsClusterEndpointListStruct from a map and passes null for any of its
 * four keys that is absent or null.
 */
package com.drasanex.matter_sdk.matter.generated

import chip.devicecontroller.ChipStructs
import com.drasanex.matter_sdk.common.YeeConverter

class ActionsClusterEndpointListStructConverter :
    YeeConverter<Map<String, *>, ChipStructs.ActionsClusterEndpointListStruct> {
    override fun convert(source: Map<String, *>): ChipStructs.ActionsClusterEndpointListStruct {
        val endpointListIDTlvValue = source.get("endpointListID")?.let{
            it as Int
        }
        val nameTlvValue = source.get("name")?.let{
            it as String
        }
        val typeTlvValue = source.get("type")?.let{
            it as Int
        }
        val endpointsTlvValue = source.get("endpoints")?.let{
            // Only the outer list is checked, and it must be an ArrayList. Its elements are
            // neither checked nor copied, so the struct receives the caller's list object.
            val tlvValue = it as ArrayList<Int>
            tlvValue
        }
        return ChipStructs.ActionsClusterEndpointListStruct(    
            endpointListIDTlvValue,        
            nameTlvValue,        
            typeTlvValue,        
            endpointsTlvValue)
    }
}
