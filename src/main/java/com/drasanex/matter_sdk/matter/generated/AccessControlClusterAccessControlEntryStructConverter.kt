/*
 * Builds a ChipStructs.AccessControlClusterAccessControlEntryStruct from a string-keyed map. Each
 * field is read by key and is left null when the key is absent or maps to null. Nested target maps
 * are handed one at a time to AccessControlClusterAccessControlTargetStructConverter, so the
 * targets list depends on that converter.
 */
package com.drasanex.matter_sdk.matter.generated

import chip.devicecontroller.ChipStructs
import com.drasanex.matter_sdk.common.YeeConverter

class AccessControlClusterAccessControlEntryStructConverter :
    YeeConverter<Map<String, *>, ChipStructs.AccessControlClusterAccessControlEntryStruct> {
    override fun convert(source: Map<String, *>): ChipStructs.AccessControlClusterAccessControlEntryStruct {
        // Requires a boxed Int here. A Long or any other number type throws ClassCastException
        // instead of being narrowed.
        val privilegeTlvValue = source.get("privilege")?.let{
            it as Int
        }
        val authModeTlvValue = source.get("authMode")?.let{
            it as Int
        }
        val subjectsTlvValue = source.get("subjects")?.let{
            val tlvValue = it as ArrayList<Number>
            // Widens each Number element to Long, so Int 5 becomes 5L. The result is then copied
            // into a fresh ArrayList.
            val tlvValueList = tlvValue.map{ it.toLong() }
            ArrayList(tlvValueList)
        }
        val targetsTlvValue = source.get("targets")?.let{
            val tlvValue = it as ArrayList<Map<String, Any?>>
            val tlvValueList = tlvValue.map{
            // A new target converter is created for each element. Elements keep their order, and
            // an empty list yields an empty ArrayList.
            AccessControlClusterAccessControlTargetStructConverter().convert(it)
            }
            ArrayList(tlvValueList)
        }
        val fabricIndexTlvValue = source.get("fabricIndex")?.let{
            it as Int
        }
        return ChipStructs.AccessControlClusterAccessControlEntryStruct(    
            privilegeTlvValue,        
            authModeTlvValue,        
            subjectsTlvValue,        
            targetsTlvValue,        
            fabricIndexTlvValue)
    }
}
