/*
 * Builds a ChipStructs.AccessControlClusterAccessControlExtensionStruct from a map with "data" and
 * "fabricIndex" keys. Either field is null when its key is absent or null.
 */
package com.drasanex.matter_sdk.matter.generated

import chip.devicecontroller.ChipStructs
import com.drasanex.matter_sdk.common.YeeConverter

class AccessControlClusterAccessControlExtensionStructConverter :
    YeeConverter<Map<String, *>, ChipStructs.AccessControlClusterAccessControlExtensionStruct> {
    override fun convert(source: Map<String, *>): ChipStructs.AccessControlClusterAccessControlExtensionStruct {
        val dataTlvValue = source.get("data")?.let{
            // The cast does not copy, so the struct holds the caller's byte array object. A value
            // of any other type throws ClassCastException.
            it as ByteArray
        }
        val fabricIndexTlvValue = source.get("fabricIndex")?.let{
            it as Int
        }
        return ChipStructs.AccessControlClusterAccessControlExtensionStruct(    
            dataTlvValue,        
            fabricIndexTlvValue)
    }
}
