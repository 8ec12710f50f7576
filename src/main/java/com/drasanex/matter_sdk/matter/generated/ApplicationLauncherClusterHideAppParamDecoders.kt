/*
 * Unpacks a one-element list whose entry is an optional application map, converting the map and
 * wrapping the result in Optional.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter
import java.util.Optional

class ApplicationLauncherClusterHideAppParamDecoders : YeeConverter<List<Any?>, List<Any?>> {
    override fun convert(source: List<Any?>): List<Any?> {
        val application = (source[0] as Map<String, Any?>?)?.let { ApplicationLauncherClusterApplicationStructConverter().convert(it) }
        return listOf(Optional.ofNullable(application))
    }
}
