/*
 * Builds the capability-minima struct from a map of field names, passing null through for absent
 * fields.
 */
package com.drasanex.matter_sdk.matter.generated

import chip.devicecontroller.ChipStructs
import com.drasanex.matter_sdk.common.YeeConverter

class BasicInformationClusterCapabilityMinimaStructConverter : YeeConverter<Map<String, Any?>, ChipStructs.BasicInformationClusterCapabilityMinimaStruct> {
    override fun convert(source: Map<String, Any?>): ChipStructs.BasicInformationClusterCapabilityMinimaStruct {
        // The cast accepts Int only, so a Long value in the map throws ClassCastException.
        val caseSessionsPerFabric = source["caseSessionsPerFabric"] as Int?
        val subscriptionsPerFabric = source["subscriptionsPerFabric"] as Int?
        return ChipStructs.BasicInformationClusterCapabilityMinimaStruct(caseSessionsPerFabric, subscriptionsPerFabric)
    }
}
