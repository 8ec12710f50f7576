/*
 * Builds a ChipStructs application struct from a map of field names, leaving any absent or null
 * field as null.
 */
package com.drasanex.matter_sdk.matter.generated

import chip.devicecontroller.ChipStructs
import com.drasanex.matter_sdk.common.YeeConverter

class ApplicationBasicClusterApplicationStructConverter : YeeConverter<Map<String, Any?>, ChipStructs.ApplicationBasicClusterApplicationStruct> {
    override fun convert(source: Map<String, Any?>): ChipStructs.ApplicationBasicClusterApplicationStruct {
        // Only an Int is accepted for the vendor ID, so a Long in the map would fail the cast.
        val catalogVendorID = source["catalogVendorID"] as Int?
        val applicationID = source["applicationID"] as String?
        return ChipStructs.ApplicationBasicClusterApplicationStruct(catalogVendorID, applicationID)
    }
}
