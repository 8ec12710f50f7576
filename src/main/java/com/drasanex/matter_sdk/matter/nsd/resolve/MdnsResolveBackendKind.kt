/*
 * Lists each resolver kind the selector can choose, each with a label for logs.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

enum class MdnsResolveBackendKind(
    val logName: String,
) {
    API34_SERVICE_INFO_CALLBACK("api34_service_info_callback"),
    USERLAND_MDNS("userland_mdns"),
    LEGACY_NSD("legacy_nsd"),
}
