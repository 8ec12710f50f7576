/*
 * Binds the whole app process to a Wi-Fi network for one commissioning session and later puts back
 * whatever binding the process had before. A successful bind is recorded as a single lease in
 * activeLease, and the lease is cleared after restoring. The lease is replaced when a different
 * session binds, and it is released only by its owning session or by an unconditional release. The
 * methods that touch the lease are synchronized on the object. The rest of the code logs snapshots
 * of every network's transports, capabilities, addresses, routes and DNS servers, and labels
 * target addresses for those logs. sdkIntProvider lets tests change the API level seen by each
 * entry point.
 */
package com.drasanex.matter_sdk.matter.commissioning.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.os.Build
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

internal object CommissioningNetworkBinder {
    private const val TAG = "CommissionNetBinder"

    /**
     * previousNetwork is what the process is put back to on restore, and null means the process
     * had no explicit binding; boundNetwork is the Wi-Fi network this session bound to.
     */
    data class Lease(
        val sessionId: Long,
        val previousNetwork: Network?,
        val boundNetwork: Network,
    )

    /**
     * At most one lease exists at a time; it is assigned only after bindProcessToNetwork returns
     * true.
     */
    @Volatile
    private var activeLease: Lease? = null

    @SuppressLint("MissingPermission")
    @Synchronized
    fun bindToWifiNetworkIfNeeded(context: Context, sessionId: Long, reason: String) {
        val sdkInt = sdkIntProvider()
        // bindProcessToNetwork, boundNetworkForProcess and activeNetwork only exist from API 23
        // (M), so older devices never bind or hold a lease.
        if (sdkInt < Build.VERSION_CODES.M) {
            MatterSDKLogI(TAG, "skip bind sid=$sessionId reason=$reason: API $sdkInt < ${Build.VERSION_CODES.M}")
            return
        }
        // Without a ConnectivityManager the call returns early and leaves any existing lease
        // untouched.
        val connectivityManager = getConnectivityManager(context) ?: return
        val existingLease = activeLease
        if (existingLease != null) {
            // A repeat call from the same session does nothing but log, even if a different Wi-Fi
            // network would now be chosen.
            if (existingLease.sessionId == sessionId) {
                MatterSDKLogI(
                    TAG,
                    "reuse existing lease sid=$sessionId reason=$reason bound=${shortNetwork(existingLease.boundNetwork)}",
                )
                dumpProcessNetworkState(context, sessionId, "reuse-bind:$reason")
                return
            }
            MatterSDKLogW(
                TAG,
                "replacing stale lease oldSid=${existingLease.sessionId} newSid=$sessionId reason=$reason",
            )
            // The old session's binding is restored first, so the boundNetworkForProcess read
            // below gives the binding from before that session rather than its Wi-Fi network.
            restoreInternal(connectivityManager, existingLease, "replace-lease")
            // The lease is dropped even when the restore reports false.
            activeLease = null
        }

        val preferredNetwork = findPreferredWifiNetwork(connectivityManager)
        // When no Wi-Fi is found, no lease is created, so a later release for this session does
        // nothing.
        if (preferredNetwork == null) {
            MatterSDKLogW(TAG, "no Wi-Fi network available for sid=$sessionId reason=$reason")
            dumpAllNetworks(connectivityManager, sessionId, "no-wifi:$reason")
            return
        }

        // This is read before binding so release can put it back; null here later clears the
        // binding instead of pinning one.
        val previousNetwork = connectivityManager.boundNetworkForProcess
        MatterSDKLogI(
            TAG,
            "binding sid=$sessionId reason=$reason previous=${shortNetwork(previousNetwork)} target=${shortNetwork(preferredNetwork)}",
        )
        MatterSDKLogI(TAG, "target summary: ${describeNetwork(connectivityManager, preferredNetwork)}")
        val bound = connectivityManager.bindProcessToNetwork(preferredNetwork)
        MatterSDKLogI(
            TAG,
            "bindProcessToNetwork sid=$sessionId result=$bound after=${shortNetwork(connectivityManager.boundNetworkForProcess)}",
        )
        dumpAllNetworks(connectivityManager, sessionId, "after-bind:$reason")
        // If bindProcessToNetwork returns false, no lease is kept, and release will leave the
        // process binding alone.
        if (bound) {
            activeLease = Lease(
                sessionId = sessionId,
                previousNetwork = previousNetwork,
                boundNetwork = preferredNetwork,
            )
        }
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun release(context: Context, ownerSid: Long? = null) {
        val sdkInt = sdkIntProvider()
        if (sdkInt < Build.VERSION_CODES.M) {
            return
        }
        val connectivityManager = getConnectivityManager(context) ?: return
        val existingLease = activeLease ?: return
        if (ownerSid != null && existingLease.sessionId != ownerSid) {
            MatterSDKLogI(
                TAG,
                "skip release ownerSid=$ownerSid leaseSid=${existingLease.sessionId} bound=${shortNetwork(existingLease.boundNetwork)}",
            )
            return
        }
        restoreInternal(connectivityManager, existingLease, "cleanup")
        activeLease = null
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun dumpProcessNetworkState(
        context: Context,
        sessionId: Long,
        reason: String,
        targetAddresses: List<String>? = null,
    ) {
        // The targets are formatted before the API and manager checks, so even skipped dumps log
        // them.
        val targetSummary = formatTargetAddresses(targetAddresses)
        MatterSDKLogI(
            TAG,
            "dumpProcessNetworkState requested sid=$sessionId reason=$reason targetAddrs=$targetSummary",
        )

        val sdkInt = sdkIntProvider()
        if (sdkInt < Build.VERSION_CODES.M) {
            MatterSDKLogI(TAG, "skip dump sid=$sessionId reason=$reason: API $sdkInt < ${Build.VERSION_CODES.M}")
            return
        }
        val connectivityManager = getConnectivityManager(context)
        if (connectivityManager == null) {
            MatterSDKLogW(
                TAG,
                "skip dump sid=$sessionId reason=$reason targetAddrs=$targetSummary: ConnectivityManager unavailable",
            )
            return
        }
        // Every Throwable is caught here, so a failing diagnostic dump never reaches the caller.
        try {
            val activeNetwork = connectivityManager.activeNetwork
            val boundNetwork = connectivityManager.boundNetworkForProcess
            val existingLease = activeLease
            MatterSDKLogI(
                TAG,
                "network snapshot sid=$sessionId reason=$reason active=${shortNetwork(activeNetwork)} " +
                    "bound=${shortNetwork(boundNetwork)} leaseSid=${existingLease?.sessionId} " +
                    "leaseNet=${shortNetwork(existingLease?.boundNetwork)} targetAddrs=$targetSummary",
            )
            if (activeNetwork != null) {
                MatterSDKLogI(TAG, "active summary: ${describeNetwork(connectivityManager, activeNetwork)}")
            }
            // The bound network is only summarized when it differs from the active one.
            if (boundNetwork != null && boundNetwork != activeNetwork) {
                MatterSDKLogI(TAG, "bound summary: ${describeNetwork(connectivityManager, boundNetwork)}")
            }
            dumpAllNetworks(connectivityManager, sessionId, reason)
            MatterSDKLogI(TAG, "dumpProcessNetworkState finished sid=$sessionId reason=$reason targetAddrs=$targetSummary")
        } catch (throwable: Throwable) {
            MatterSDKLogW(
                TAG,
                "dumpProcessNetworkState failed sid=$sessionId reason=$reason targetAddrs=$targetSummary: ${throwable.javaClass.simpleName}: ${throwable.message}",
            )
        }
    }

    internal fun formatTargetAddresses(targetAddresses: List<String>?): String {
        // Null or empty input gives "-".
        if (targetAddresses.isNullOrEmpty()) {
            return "-"
        }
        return targetAddresses.joinToString(",") { rawAddress ->
            val parsed = parseNumericTargetAddress(rawAddress)
            if (parsed == null) {
                "$rawAddress(unparsed)"
            } else {
                "$rawAddress(${classifyAddress(parsed)})"
            }
        }
    }

    private fun classifyAddress(address: InetAddress): String {
        return when (address) {
            is Inet4Address -> if (address.isSiteLocalAddress) "ipv4-private" else "ipv4"
            is Inet6Address -> when {
                // Link-local is tested first, and anything matching none of the three tests is
                // labeled global.
                address.isLinkLocalAddress -> "ipv6-link-local"
                isUniqueLocalIpv6(address) -> "ipv6-ula"
                address.isSiteLocalAddress -> "ipv6-site-local"
                else -> "ipv6-global"
            }
            else -> "unknown"
        }
    }

    private fun isUniqueLocalIpv6(address: Inet6Address): Boolean {
        val firstByte = address.address.firstOrNull() ?: return false
        // This matches fc00::/7. The byte is sign-extended, so 0xFD becomes -3, which is
        // 0xFFFFFFFD; masked with 0xFE that gives 0xFC, a match. For 0xFE (fe80::) the mask gives
        // 0xFE, no match.
        return (firstByte.toInt() and 0xFE) == 0xFC
    }

    @SuppressLint("MissingPermission")
    private fun dumpAllNetworks(
        connectivityManager: ConnectivityManager,
        sessionId: Long,
        reason: String,
    ) {
        // Each network contributes one describeNetwork entry, and the entries are joined by " ||
        // "; with no networks the summary is empty.
        val summary = connectivityManager.allNetworks.joinToString(" || ") { network ->
            describeNetwork(connectivityManager, network)
        }
        MatterSDKLogI(TAG, "all networks sid=$sessionId reason=$reason => $summary")
    }

    private fun describeNetwork(connectivityManager: ConnectivityManager, network: Network): String {
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        val linkProperties = connectivityManager.getLinkProperties(network)
        // Only these four transports are reported; null capabilities or none of them give
        // "unknown".
        val transports = buildList {
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) add("wifi")
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) add("cell")
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) add("eth")
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) add("vpn")
        }.ifEmpty { listOf("unknown") }
        // An empty capability list is shown as "-" in the result.
        val caps = buildList {
            if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) add("internet")
            if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) add("validated")
            if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true) add("notVpn")
            if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED) == true) add("trusted")
        }
        // Missing link properties give "-" for addresses, routes and DNS.
        val addrs = linkProperties?.linkAddresses?.joinToString(",") { addr ->
            addr.address?.hostAddress ?: "?"
        } ?: "-"
        val routes = linkProperties?.routes?.joinToString(",") { route ->
            describeRoute(route)
        } ?: "-"
        // At most the first four DNS servers are listed.
        val dns = linkProperties?.dnsServers?.take(4)?.joinToString(",") { ip ->
            ip.hostAddress ?: "?"
        } ?: "-"
        val iface = linkProperties?.interfaceName ?: "-"
        return "id=${shortNetwork(network)} t=${transports.joinToString("+")} c=${caps.ifEmpty { listOf("-") }.joinToString("+")} if=$iface addrs=$addrs routes=$routes dns=$dns"
    }

    private fun describeRoute(route: RouteInfo): String {
        val destination = route.destination.toString()
        val gateway = route.gateway?.hostAddress ?: "-"
        return "$destination->$gateway"
    }

    @SuppressLint("MissingPermission")
    private fun findPreferredWifiNetwork(connectivityManager: ConnectivityManager): Network? {
        val activeNetwork = connectivityManager.activeNetwork
        val activeCapabilities = activeNetwork?.let(connectivityManager::getNetworkCapabilities)
        // The active network wins if it is Wi-Fi, so the binding matches the system default
        // whenever possible.
        if (
            activeNetwork != null &&
            activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        ) {
            return activeNetwork
        }
        // Otherwise the first Wi-Fi network in allNetworks order is taken, e.g. a Wi-Fi network
        // that is up while cellular is the default; the result is null if none exists.
        return connectivityManager.allNetworks.firstOrNull { network ->
            connectivityManager.getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    private fun getConnectivityManager(context: Context): ConnectivityManager? {
        // The manager is looked up on every call rather than cached; a missing service is logged
        // and gives null.
        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (manager == null) {
            MatterSDKLogW(TAG, "ConnectivityManager unavailable")
        }
        return manager
    }

    @SuppressLint("MissingPermission")
    private fun restoreInternal(connectivityManager: ConnectivityManager, lease: Lease, reason: String) {
        // With a null previousNetwork this clears the process binding, so traffic follows the
        // default network again.
        val restored = connectivityManager.bindProcessToNetwork(lease.previousNetwork)
        MatterSDKLogI(
            TAG,
            "restore sid=${lease.sessionId} reason=$reason target=${shortNetwork(lease.previousNetwork)} " +
                "result=$restored after=${shortNetwork(connectivityManager.boundNetworkForProcess)}",
        )
    }

    /**
     * A missing network prints as "null" in the logs.
     */
    private fun shortNetwork(network: Network?): String = network?.toString() ?: "null"

    /**
     * Tests can replace this to simulate an API level; resetForTests sets it back to the real
     * SDK_INT.
     */
    internal var sdkIntProvider: () -> Int = { Build.VERSION.SDK_INT }

    private fun parseNumericTargetAddress(target: String): InetAddress? {
        val normalized = target.trim()
        // Only strings shaped like IPv4 (exactly three dots, digits only) or containing a colon
        // reach getByName, so a hostname is never resolved; "1.2.3" or "node.local" give null.
        val looksIpv4 = normalized.count { it == '.' } == 3 && normalized.all { it.isDigit() || it == '.' }
        val looksIpv6 = normalized.contains(':')
        if (!looksIpv4 && !looksIpv6) {
            return null
        }
        // A string that passes the shape check but cannot be parsed, such as "host:5540", throws;
        // runCatching turns that into null.
        return runCatching { InetAddress.getByName(normalized) }.getOrNull()
    }

    @Synchronized
    internal fun resetForTests() {
        // This clears the lease without calling bindProcessToNetwork, so the process binding
        // itself is not restored.
        activeLease = null
        sdkIntProvider = { Build.VERSION.SDK_INT }
    }
}
