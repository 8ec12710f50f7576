/*
 * Builds a ChipStructs application struct from a map; it is also the nested converter used by the
 * endpoint struct and the launcher command decoders.
 */
package com.drasanex.matter_sdk.matter.generated

import chip.devicecontroller.ChipStructs
import com.drasanex.matter_sdk.common.YeeConverter

class ApplicationLauncherClusterApplicationStructConverter : YeeConverter<Map<String, Any?>, ChipStructs.ApplicationLauncherClusterApplicationStruct> {
    override fun convert(source: Map<String, Any?>): ChipStructs.ApplicationLauncherClusterApplicationStruct {
        val catalogVendorID = source["catalogVendorID"] as Int?
        val applicationID = source["applicationID"] as String?
        return ChipStructs.ApplicationLauncherClusterApplicationStruct(catalogVendorID, applicationID)
    }
}
