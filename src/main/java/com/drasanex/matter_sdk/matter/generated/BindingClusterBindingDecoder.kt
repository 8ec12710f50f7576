/*
 * Decodes the binding attribute by converting each map in the list to a target struct and
 * collecting the results into a new ArrayList.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter

class BindingClusterBindingDecoder : YeeConverter<Any, Any> {
    override fun convert(source: Any): Any {
        return ArrayList((source as List<Any?>).map {
            BindingClusterTargetStructConverter().convert(it as Map<String, Any?>)
        })
    }
}
