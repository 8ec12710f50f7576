/*
 * Builds an application-endpoint struct from a map, converting the nested application map with
 * ApplicationLauncherClusterApplicationStructConverter.
 */
package com.drasanex.matter_sdk.matter.generated

import chip.devicecontroller.ChipStructs
import com.drasanex.matter_sdk.common.YeeConverter
import java.util.Optional

class ApplicationLauncherClusterApplicationEPStructConverter : YeeConverter<Map<String, Any?>, ChipStructs.ApplicationLauncherClusterApplicationEPStruct> {
    override fun convert(source: Map<String, Any?>): ChipStructs.ApplicationLauncherClusterApplicationEPStruct {
        // A null or missing nested map leaves application null and skips the nested converter.
        val application = (source["application"] as Map<String, Any?>?)?.let { ApplicationLauncherClusterApplicationStructConverter().convert(it) }
        // The endpoint is later wrapped in Optional, so a null endpoint becomes Optional.empty.
        val endpoint = source["endpoint"] as Int?
        return ChipStructs.ApplicationLauncherClusterApplicationEPStruct(application, Optional.ofNullable(endpoint))
    }
}
