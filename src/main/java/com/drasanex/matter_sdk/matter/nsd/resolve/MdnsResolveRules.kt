/*
 * Shared checks on resolve results and service-type names, all comparing types after
 * MatterServiceTypes normalization.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

import com.drasanex.matter_sdk.matter.dnssd.MatterServiceTypes

object MdnsResolveRules {
    fun isUsable(result: MdnsResolveResult): Boolean {
        val address = result.address
        // Only the single address field is checked here, and the addresses list is ignored.
        if (address.isNullOrBlank() || result.port <= 0) {
            return false
        }
        // Commissionable results also need at least one TXT entry, while other types need only an
        // address and a positive port.
        return if (isCommissionable(result.serviceType)) {
            !result.textEntries.isNullOrEmpty()
        } else {
            true
        }
    }

    fun isCommissionable(serviceType: String?): Boolean {
        return MatterServiceTypes.normalizeServiceType(serviceType)
            .equals("_matterc._udp", ignoreCase = true)
    }

    fun isOperational(serviceType: String?): Boolean {
        return MatterServiceTypes.normalizeServiceType(serviceType)
            .equals("_matter._tcp", ignoreCase = true)
    }

    /**
     * Whitespace and trailing dots are stripped so exactly one dot joins the parts. For example, "
     * ABC. " becomes "ABC" and then "ABC." before the type.
     */
    fun serviceFqdn(instanceName: String, serviceType: String): String {
        return "${instanceName.trim().trimEnd('.')}." +
            "${MatterServiceTypes.normalizeServiceType(serviceType)}.local."
    }
}
