/*
 * Builds an output-info struct from a map of field names, where each absent or null field stays
 * null and a value of the wrong type throws ClassCastException.
 */
package com.drasanex.matter_sdk.matter.generated

import chip.devicecontroller.ChipStructs
import com.drasanex.matter_sdk.common.YeeConverter

class AudioOutputClusterOutputInfoStructConverter : YeeConverter<Map<String, Any?>, ChipStructs.AudioOutputClusterOutputInfoStruct> {
    override fun convert(source: Map<String, Any?>): ChipStructs.AudioOutputClusterOutputInfoStruct {
        val index = source["index"] as Int?
        val outputType = source["outputType"] as Int?
        val name = source["name"] as String?
        return ChipStructs.AudioOutputClusterOutputInfoStruct(index, outputType, name)
    }
}
