/*
 * Builds the product-appearance struct from a map keyed by field name, where absent keys give null
 * and a value of another type throws ClassCastException.
 */
package com.drasanex.matter_sdk.matter.generated

import chip.devicecontroller.ChipStructs
import com.drasanex.matter_sdk.common.YeeConverter

class BasicInformationClusterProductAppearanceStructConverter : YeeConverter<Map<String, Any?>, ChipStructs.BasicInformationClusterProductAppearanceStruct> {
    override fun convert(source: Map<String, Any?>): ChipStructs.BasicInformationClusterProductAppearanceStruct {
        val finish = source["finish"] as Int?
        val primaryColor = source["primaryColor"] as Int?
        return ChipStructs.BasicInformationClusterProductAppearanceStruct(finish, primaryColor)
    }
}
