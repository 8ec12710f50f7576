/*
 * Bridges NSD-layer mDNS callbacks to FindOperationalDiagnostics: each override passes its
 * arguments unchanged to the matching mark call and adds the sid fixed at construction, so every
 * event from one adapter carries that sid, which may be null.
 */
package com.drasanex.matter_sdk.matter.errors

import com.drasanex.matter_sdk.matter.nsd.MdnsDiagnosticsHook

/**
 * mDNS 诊断钩子适配器：将 NSD 层事件桥接到 FindOperationalDiagnostics。
 */
class MdnsDiagnosticsHookAdapter(private val sid: Long?) : MdnsDiagnosticsHook {

    override fun onResolved(instanceName: String?, serviceType: String?, address: String?) {
        FindOperationalDiagnostics.markMdnsResolved(instanceName, serviceType, address, sid)
    }

    /**
     * Unlike the overload above, this one also forwards the extra addresses list.
     */
    override fun onResolved(instanceName: String?, serviceType: String?, address: String?, extraAddresses: List<String>?) {
        FindOperationalDiagnostics.markMdnsResolved(instanceName, serviceType, address, sid, extraAddresses)
    }

    override fun onResolveFailed(instanceName: String?, serviceType: String?) {
        FindOperationalDiagnostics.markMdnsResolveFailed(instanceName, serviceType, sid)
    }

    override fun onBrowseTimeout(instanceName: String?, serviceType: String?) {
        FindOperationalDiagnostics.markMdnsBrowseTimeout(instanceName, serviceType, sid)
    }
}
