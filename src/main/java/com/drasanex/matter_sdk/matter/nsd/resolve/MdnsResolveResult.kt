/*
 * Holds a resolved service and the backend that produced it. isUsable defers to MdnsResolveRules
 * so the check lives in one place.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

data class MdnsResolveResult(
    val instanceName: String,
    val serviceType: String,
    val hostName: String?,
    val address: String?,
    val addresses: List<String>? = null,
    val port: Int,
    val textEntries: Map<String, ByteArray>?,
    val source: MdnsResolveSource,
) {
    /**
     * Recomputed on every read, not cached.
     */
    val isUsable: Boolean
        get() = MdnsResolveRules.isUsable(this)
}
