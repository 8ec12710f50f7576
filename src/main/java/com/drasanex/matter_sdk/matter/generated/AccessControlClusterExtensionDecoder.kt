/*
 * Decodes a list of extension maps into an ArrayList of extension structs, keeping their order. An
 * empty list gives an empty ArrayList, and a non-List source throws ClassCastException.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter

class AccessControlClusterExtensionDecoder :
    YeeConverter<Any, Any> {
    override fun convert(source: Any): Any {
        val typedSource: List<Map<String, Any?>> = source as List<Map<String, Any?>>
        return ArrayList(typedSource.map{
AccessControlClusterAccessControlExtensionStructConverter().convert(it)
        })
    }
}
