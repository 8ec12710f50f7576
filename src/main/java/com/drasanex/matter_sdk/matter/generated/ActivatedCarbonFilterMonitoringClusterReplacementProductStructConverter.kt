/*
 * Builds a ChipStructs replacement-product struct from a map keyed by field name, passing null
 * through for absent keys.
 */
package com.drasanex.matter_sdk.matter.generated

import chip.devicecontroller.ChipStructs
import com.drasanex.matter_sdk.common.YeeConverter

class ActivatedCarbonFilterMonitoringClusterReplacementProductStructConverter : YeeConverter<Map<String, Any?>, ChipStructs.ActivatedCarbonFilterMonitoringClusterReplacementProductStruct> {
    override fun convert(source: Map<String, Any?>): ChipStructs.ActivatedCarbonFilterMonitoringClusterReplacementProductStruct {
        // A missing key and an explicit null both yield null, while a value of another type throws
        // ClassCastException.
        val productIdentifierType = source["productIdentifierType"] as Int?
        val productIdentifierValue = source["productIdentifierValue"] as String?
        return ChipStructs.ActivatedCarbonFilterMonitoringClusterReplacementProductStruct(productIdentifierType, productIdentifierValue)
    }
}
