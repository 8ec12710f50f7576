/*
 * Decodes the current-app attribute value, which must be a map, into an application-endpoint
 * struct.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter

class ApplicationLauncherClusterCurrentAppDecoder : YeeConverter<Any, Any> {
    override fun convert(source: Any): Any {
        return ApplicationLauncherClusterApplicationEPStructConverter().convert(source as Map<String, Any?>)
    }
}
