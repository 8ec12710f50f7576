/*
 * Picks a converter for an attribute value by a string key and applies it, returning the value
 * unchanged when no converter is registered. Keys are two numbers joined by a dot, and each entry
 * maps either to a struct or list decoder or to LongAttributeConverter. decode is the single entry
 * point and reads only the fixed table, so calls share no changing state.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter
import com.drasanex.matter_sdk.matter.command.base.LongAttributeConverter

object AttributesParamDecoders {
    /**
     * Built once when the object is first used, and lookups need the exact key string, such as
     * "257.4", not a numeric form.
     */
    private val paramDecoders: Map<String, YeeConverter<Any, Any>> = mapOf(
        "31.0" to AccessControlClusterAclDecoder(),
        "31.1" to AccessControlClusterExtensionDecoder(),
        "1292.1" to ApplicationLauncherClusterCurrentAppDecoder(),
        "30.0" to BindingClusterBindingDecoder(),
        "42.0" to OtaSoftwareUpdateRequestorClusterDefaultOTAProvidersDecoder(),
        "257.4" to LongAttributeConverter(),
        "257.5" to LongAttributeConverter(),
        "257.35" to LongAttributeConverter(),
        "48.0" to LongAttributeConverter(),
        "63.0" to GroupKeyManagementClusterGroupKeyMapDecoder(),
        "512.23" to LongAttributeConverter(),
        "4294048773.8" to LongAttributeConverter(),
        "4294048773.9" to LongAttributeConverter(),
        "4294048773.10" to LongAttributeConverter(),
        "4294048773.11" to LongAttributeConverter(),
        "4294048773.12" to LongAttributeConverter(),
        "4294048773.17" to LongAttributeConverter(),
        "4294048773.18" to LongAttributeConverter(),
        "4294048773.19" to LongAttributeConverter(),
        "4294048773.20" to LongAttributeConverter(),
        "4294048773.28" to UnitTestingClusterListStructOctetStringDecoder(),
        "4294048773.32" to LongAttributeConverter(),
        "4294048773.35" to UnitTestingClusterListNullablesAndOptionalsStructDecoder(),
        "4294048773.37" to UnitTestingClusterStructAttrDecoder(),
        "4294048773.43" to UnitTestingClusterListFabricScopedDecoder(),
        "4294048773.16392" to LongAttributeConverter(),
        "4294048773.16393" to LongAttributeConverter(),
        "4294048773.16394" to LongAttributeConverter(),
        "4294048773.16395" to LongAttributeConverter(),
        "4294048773.16396" to LongAttributeConverter(),
        "4294048773.16401" to LongAttributeConverter(),
        "4294048773.16402" to LongAttributeConverter(),
        "4294048773.16403" to LongAttributeConverter(),
        "4294048773.16404" to LongAttributeConverter(),
        "4294048773.16421" to UnitTestingClusterNullableStructDecoder(),
        "65.0" to UserLabelClusterLabelListDecoder(),
        "320011268.319946752" to LongAttributeConverter(),
    )

    /**
     * For example, decode("30.0", list) returns the BindingClusterBindingDecoder result, while
     * decode("6.0", 1) returns 1 unchanged because that key has no entry.
     */
    fun decode(key: String, source: Any?): Any? {
        // Null returns before the lookup, so no converter ever receives null.
        if (source == null) {
            return null
        }
        val decoder = paramDecoders[key] ?: return source
        return decoder.convert(source)
    }
}
