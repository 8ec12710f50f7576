/*
 * Unpacks an optional application map and optional byte data into two Optionals, each empty where
 * its element is null.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter
import java.util.Optional

class ApplicationLauncherClusterLaunchAppParamDecoders : YeeConverter<List<Any?>, List<Any?>> {
    override fun convert(source: List<Any?>): List<Any?> {
        // Both positions must exist in the list even when null, because a shorter list throws
        // IndexOutOfBoundsException.
        val application = (source[0] as Map<String, Any?>?)?.let { ApplicationLauncherClusterApplicationStructConverter().convert(it) }
        val data = source[1] as ByteArray?
        return listOf(Optional.ofNullable(application), Optional.ofNullable(data))
    }
}
