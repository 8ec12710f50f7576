/*
 * Tags which backend produced a result, with the same names and log labels as the kinds.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

enum class MdnsResolveSource(
    val logName: String,
) {
    API34_SERVICE_INFO_CALLBACK("api34_service_info_callback"),
    USERLAND_MDNS("userland_mdns"),
    LEGACY_NSD("legacy_nsd"),
}
