/*
 * Builds a ChipStructs.AccessControlClusterAccessControlTargetStruct from one map, the form used
 * for each element of an entry's targets list. Absent or null keys give null fields.
 */
package com.drasanex.matter_sdk.matter.generated

import chip.devicecontroller.ChipStructs
import com.drasanex.matter_sdk.common.YeeConverter

class AccessControlClusterAccessControlTargetStructConverter :
    YeeConverter<Map<String, *>, ChipStructs.AccessControlClusterAccessControlTargetStruct> {
    override fun convert(source: Map<String, *>): ChipStructs.AccessControlClusterAccessControlTargetStruct {
        val clusterTlvValue = source.get("cluster")?.let{
            // Accepts any Number and widens it with toLong, so Int 6 becomes 6L and a Double 6.7
            // is truncated to 6L.
            it as Number
            it.toLong()
        }
        val endpointTlvValue = source.get("endpoint")?.let{
            it as Int
        }
        val deviceTypeTlvValue = source.get("deviceType")?.let{
            it as Number
            it.toLong()
        }
        return ChipStructs.AccessControlClusterAccessControlTargetStruct(    
            clusterTlvValue,        
            endpointTlvValue,        
            deviceTypeTlvValue)
    }
}
