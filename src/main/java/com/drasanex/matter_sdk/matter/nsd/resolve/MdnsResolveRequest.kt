/*
 * Describes one service to resolve and may carry the NsdServiceInfo already found by discovery.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

import android.net.nsd.NsdServiceInfo

data class MdnsResolveRequest(
    val instanceName: String,
    val serviceType: String,
    val discoveredServiceInfo: NsdServiceInfo? = null,
)
