/*
 * Decodes a list of entry maps into an ArrayList of entry structs, one element at a time and in
 * order. A source that is not a List throws ClassCastException.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter

class AccessControlClusterAclDecoder :
    YeeConverter<Any, Any> {
    override fun convert(source: Any): Any {
        val typedSource: List<Map<String, Any?>> = source as List<Map<String, Any?>>
        return ArrayList(typedSource.map{
AccessControlClusterAccessControlEntryStructConverter().convert(it)
        })
    }
}
