/*
 * Resolves one DNS-SD service instance to a host name, port, address list and TXT entries by
 * sending its own multicast DNS queries on a background thread. resolve() takes a Wi-Fi multicast
 * lock and opens one MulticastSocket joined to the mDNS groups on the chosen interfaces. It then
 * loops until a deadline, re-sending SRV/TXT queries for the instance and, once a target host is
 * known, A/AAAA queries for that host, and feeds each received packet into a
 * UserlandMdnsAccumulator. After every packet or receive timeout, completeIfResolved asks the
 * accumulator for a usable result and passes it to the callback. The handle that resolve() returns
 * shares a cancel flag and a socket reference with the task, and closing that socket wakes a
 * blocked receive.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.SystemClock
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 用户态 mDNS 解析实现。
 *
 * 该实现不依赖 Android NsdManager.resolveService，而是通过 multicast socket 发送 SRV/TXT/A/AAAA 查询，
 * 并从响应记录中收集解析信息。
 */
internal class UserlandMdnsResolver(
    context: Context,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) : MdnsResolveBackend {
    /**
     * Falls back to the given context when applicationContext is null. It is used only for the
     * ConnectivityManager and WifiManager lookups.
     */
    private val appContext: Context = context.applicationContext ?: context

    /**
     * All endpoints share this one socket, so sendQuery switches socket.networkInterface before
     * sending to each endpoint that names an interface.
     */
    data class MdnsSocketState(
        val socket: MulticastSocket,
        val endpoints: List<MdnsQueryEndpoint>,
    )

    /**
     * One multicast destination for queries. A null interface means the group is joined and sent
     * to without picking an interface.
     */
    data class MdnsQueryEndpoint(
        val address: InetAddress,
        val networkInterface: NetworkInterface?,
    ) {
        val label: String = buildString {
            append(address.hostAddress ?: address.hostName)
            append('%')
            append(networkInterface?.name ?: "default")
        }
        /**
         * Lower-cased label that buildQueryEndpoints uses as a map key, so the same group on the
         * same interface is added once.
         */
        val key: String = label.lowercase(Locale.US)
    }

    /**
     * Gathers records for one request across many packets. Its state only grows or is overwritten,
     * and it is created and used inside a single executor task.
     */
    class UserlandMdnsAccumulator(
        private val request: MdnsResolveRequest,
        private val serviceFqdn: String,
    ) {
        /**
         * Record names are matched to this by exact string equality, so SRV/TXT matching depends
         * on the packet parser giving names in the same canonical form.
         */
        private val canonicalServiceName = MdnsPacketCodec.canonical(serviceFqdn)
        /**
         * TXT entries merged from every matching TXT record. With putAll, a later value for the
         * same key replaces the earlier one.
         */
        private val txtEntries: LinkedHashMap<String, ByteArray> = linkedMapOf()
        /**
         * Address texts keyed by record name, kept for any name so that records for the target are
         * ready once SRV names it.
         */
        private val addressesByName: LinkedHashMap<String, LinkedHashSet<String>> = linkedMapOf()
        private val seenServiceRecordTypes: LinkedHashSet<Int> = linkedSetOf()
        private val seenAddressRecordTypes: LinkedHashSet<Int> = linkedSetOf()
        /**
         * Preferred source address among packets that carried a matching SRV or TXT record. It is
         * used only as a fallback address for commissionable services.
         */
        private var serviceResponderAddress: String? = null
        /**
         * Zero until a matching SRV arrives; toResult treats any value <= 0 as unresolved.
         */
        private var port: Int = 0

        /**
         * Taken from the latest matching SRV, so a later SRV with a different target switches
         * which cached address set toResult reads.
         */
        var targetName: String? = null
            private set
        /**
         * Written only by chooseAddress, so it describes the most recent toResult call.
         */
        var lastAddressSource: String = ADDRESS_SOURCE_NONE
            private set

        fun accept(
            packet: MdnsPacket,
            responderAddress: InetAddress?,
        ) {
            // Per-packet flag, so the responder address is remembered only from packets that
            // answered for this instance.
            var recognizedServiceRecord = false
            packet.records.forEach { record ->
                when (val data = record.data) {
                    is MdnsRecordData.Srv -> {
                        if (record.name == canonicalServiceName) {
                            targetName = data.target
                            port = data.port
                            recognizedServiceRecord = true
                            seenServiceRecordTypes.add(record.type)
                            logRelatedRecord(record, data, responderAddress)
                        }
                    }

                    is MdnsRecordData.Txt -> {
                        if (record.name == canonicalServiceName) {
                            txtEntries.putAll(data.entries)
                            recognizedServiceRecord = true
                            seenServiceRecordTypes.add(record.type)
                            logRelatedRecord(record, data, responderAddress)
                        }
                    }

                    is MdnsRecordData.Address -> {
                        // A/AAAA 记录不论名称都按 record.name 缓存；只有当前 target 的记录计入诊断信息。
                        addressesByName.getOrPut(record.name) { linkedSetOf() }.add(data.address)
                        // targetName is read as the records are walked, so an address record that
                        // comes before the SRV in the same packet is cached but not counted or
                        // logged.
                        if (record.name == targetName) {
                            seenAddressRecordTypes.add(record.type)
                            logRelatedRecord(record, data, responderAddress)
                        }
                    }

                    /**
                     * Records the codec could not classify are ignored.
                     */
                    MdnsRecordData.Unknown -> Unit
                }
            }
            if (recognizedServiceRecord) {
                rememberServiceResponder(responderAddress)
            }
        }

        /**
         * Used only in the timeout log, to show which parts of the resolution arrived.
         */
        fun diagnosticSummary(): String {
            return buildString {
                append("hasSrv=").append(targetName != null)
                append(",target=").append(targetName)
                append(",port=").append(port)
                append(",txtKeys=").append(txtEntries.keys.joinToString("|"))
                append(",serviceTypes=").append(seenServiceRecordTypes.joinToString("|"))
                append(",addressTypes=").append(seenAddressRecordTypes.joinToString("|"))
                append(",addressNames=").append(addressesByName.keys.joinToString("|"))
                append(",serviceResponder=").append(serviceResponderAddress)
                append(",addressSource=").append(lastAddressSource)
            }
        }

        fun toResult(allowResponderFallback: Boolean = true): MdnsResolveResult? {
            val target = targetName ?: return null
            if (port <= 0) return null
            // commissionable 服务必须已收到非空 TXT 记录。
            if (MdnsResolveRules.isCommissionable(request.serviceType) && txtEntries.isEmpty()) return null
            val address = chooseAddress(target, allowResponderFallback) ?: return null
            val addresses = orderedAddresses(target, address)
            return MdnsResolveResult(
                instanceName = request.instanceName,
                serviceType = request.serviceType,
                hostName = target.trimEnd('.'),
                address = address,
                addresses = addresses,
                port = port,
                textEntries = txtEntries.takeIf { it.isNotEmpty() }?.toMutableMap(),
                source = MdnsResolveSource.USERLAND_MDNS,
            ).takeIf { it.isUsable }
        }

        /**
         * Tries the target's own A/AAAA records first. Otherwise it returns null unless fallback
         * is allowed and the service is commissionable, in which case it uses the responder
         * address. Each branch records its choice in lastAddressSource.
         */
        private fun chooseAddress(
            target: String,
            allowResponderFallback: Boolean,
        ): String? {
            addressesByName[target]?.let { choosePreferredAddress(it) }?.let {
                lastAddressSource = ADDRESS_SOURCE_TARGET_RECORD
                return it
            }
            if (!allowResponderFallback || !MdnsResolveRules.isCommissionable(request.serviceType)) {
                lastAddressSource = ADDRESS_SOURCE_WAITING_TARGET_RECORD
                return null
            }
            val fallback = serviceResponderAddress?.takeIf { isUsableAddressText(it) }
            if (fallback != null) {
                lastAddressSource = ADDRESS_SOURCE_SERVICE_RESPONDER_FALLBACK
                MatterSDKLogW(
                    TAG,
                    "userland mDNS use responder address fallback name=%s target=%s address=%s",
                    request.instanceName,
                    target,
                    fallback,
                )
                return fallback
            }
            lastAddressSource = ADDRESS_SOURCE_NONE
            return null
        }

        /**
         * Keeps the lowest-ranked responder seen so far; on a tie the earlier one stays.
         */
        private fun rememberServiceResponder(responderAddress: InetAddress?) {
            if (!isUsableResponderAddress(responderAddress)) return
            val responder = responderAddress?.hostAddress ?: return
            val current = serviceResponderAddress
            if (current == null || addressPreference(responder) < addressPreference(current)) {
                serviceResponderAddress = responder
            }
        }

        /**
         * Rejects wildcard, loopback and multicast sources before the same text checks that record
         * addresses get.
         */
        private fun isUsableResponderAddress(address: InetAddress?): Boolean {
            if (address == null) return false
            val text = address.hostAddress ?: return false
            return !address.isAnyLocalAddress &&
                !address.isLoopbackAddress &&
                !address.isMulticastAddress &&
                isUsableAddressText(text)
        }

        private fun orderedAddresses(
            target: String,
            primaryAddress: String,
        ): List<String> {
            return buildList {
                add(primaryAddress)
                addressesByName[target]
                    ?.filter { isUsableAddressText(it) }
                    ?.sortedWith(compareBy<String> { addressPreference(it) })
                    ?.forEach { add(it) }
                serviceResponderAddress
                    ?.takeIf { lastAddressSource == ADDRESS_SOURCE_SERVICE_RESPONDER_FALLBACK }
                    ?.takeIf { isUsableAddressText(it) }
                    ?.let { add(it) }
            }.distinct()
        }

        /**
         * sortedWith is stable, so addresses with equal rank keep arrival order. The result is
         * null when no address passes isUsableAddressText.
         */
        private fun choosePreferredAddress(addresses: Collection<String>): String? {
            return addresses
                .filter { isUsableAddressText(it) }
                .sortedWith(compareBy<String> { addressPreference(it) })
                .firstOrNull()
        }

        /**
         * Text-only check. It drops blanks, the IPv4 and IPv6 unspecified forms, and addresses
         * scoped to dummy or loopback interfaces.
         */
        private fun isUsableAddressText(address: String): Boolean {
            val normalized = address.trim().lowercase(Locale.US)
            return normalized.isNotBlank() &&
                normalized != "0.0.0.0" &&
                normalized != "::" &&
                normalized != "::0" &&
                !normalized.contains("%dummy") &&
                !normalized.contains("%lo")
        }

        /**
         * Lower is better, and a ':' marks IPv6 text. Operational services rank non-link-local
         * IPv6 0, IPv4 1 and fe80 2; other services rank IPv4 0, other IPv6 1 and fe80 2. Dummy-
         * or loopback-scoped text ranks 50, behind all others.
         */
        private fun addressPreference(address: String): Int {
            val normalized = address.lowercase(Locale.US)
            if (normalized.contains("%dummy") || normalized.contains("%lo")) {
                return 50
            }
            return if (MdnsResolveRules.isOperational(request.serviceType)) {
                when {
                    normalized.contains(":") && !normalized.startsWith("fe80:") -> 0
                    !normalized.contains(":") -> 1
                    else -> 2
                }
            } else {
                when {
                    !normalized.contains(":") -> 0
                    normalized.startsWith("fe80:") -> 2
                    else -> 1
                }
            }
        }

        private fun logRelatedRecord(
            record: MdnsRecord,
            data: MdnsRecordData,
            responderAddress: InetAddress?,
        ) {
            MatterSDKLogD(
                TAG,
                "userland mDNS rr name=%s type=%d detail=%s responder=%s",
                record.name,
                record.type,
                recordDetail(data),
                responderAddress?.hostAddress,
            )
        }

        /**
         * Short text for the per-record debug log.
         */
        private fun recordDetail(data: MdnsRecordData): String {
            return when (data) {
                is MdnsRecordData.Srv -> "srv target=${data.target} port=${data.port}"
                is MdnsRecordData.Txt -> "txt keys=${data.entries.keys.joinToString("|")}"
                is MdnsRecordData.Address -> "address ${data.address}"
                MdnsRecordData.Unknown -> "unknown"
            }
        }
    }

    /**
     * Returns at once; all network work runs on EXECUTOR. The callback gets a result or null
     * unless the handle was cancelled first.
     */
    override fun resolve(
        request: MdnsResolveRequest,
        callback: MdnsResolveCallback,
    ): MdnsResolveHandle {
        // Shared with the handle. The loop checks it before each pass and before reporting, so a
        // cancelled resolve stops reporting.
        val cancelled = AtomicBoolean(false)
        // Holds the open socket so the handle can close it from another thread. The close makes a
        // blocked receive throw, and the loop then sees the cancel flag.
        val socketRef = AtomicReference<DatagramSocket?>()
        EXECUTOR.execute {
            val serviceFqdn = MdnsResolveRules.serviceFqdn(request.instanceName, request.serviceType)
            val accumulator = UserlandMdnsAccumulator(request, serviceFqdn)
            var multicastLock: WifiManager.MulticastLock? = null
            try {
                // 解析期间持有 Wi-Fi 多播锁，以便接收 224.0.0.251 上的响应包。
                multicastLock = acquireMulticastLock()
                val socketState = openSocketState()
                socketRef.set(socketState.socket)
                // elapsedRealtime is monotonic, so wall-clock changes do not move the deadline.
                val deadline = SystemClock.elapsedRealtime() + timeoutMs
                var lastServiceQueryAt = 0L
                var lastTargetQueryAt = 0L
                // Stays 0 until the first A/AAAA query, and canUseResponderFallback treats 0 as
                // "target not found yet".
                var targetDiscoveredAt = 0L
                MatterSDKLogI(TAG, "userland mDNS resolve start name=%s fqdn=%s timeout=%d", request.instanceName, serviceFqdn, timeoutMs)
                while (!cancelled.get() && SystemClock.elapsedRealtime() < deadline) {
                    val now = SystemClock.elapsedRealtime()
                    // lastServiceQueryAt holds the time of the last send. It starts at 0, so the
                    // first pass always sends, and later passes re-send every 450 ms.
                    if (now - lastServiceQueryAt >= QUERY_INTERVAL_MS) {
                        // SRV(33)、TXT(16)
                        sendQuery(socketState, listOf(serviceFqdn), listOf(MdnsPacketCodec.TYPE_SRV, MdnsPacketCodec.TYPE_TXT))
                        lastServiceQueryAt = now
                    }
                    val target = accumulator.targetName
                    // Host queries start only after SRV gave a target and are re-sent on the same
                    // interval, always for the current target.
                    if (target != null && now - lastTargetQueryAt >= QUERY_INTERVAL_MS) {
                        // A(1)、AAAA(28)
                        sendQuery(socketState, listOf(target), listOf(MdnsPacketCodec.TYPE_A, MdnsPacketCodec.TYPE_AAAA))
                        if (targetDiscoveredAt == 0L) {
                            targetDiscoveredAt = now
                        }
                        lastTargetQueryAt = now
                    }
                    // Bounds each receive to 250 ms or the time left, so queries go out on
                    // schedule. coerceAtLeast(1) keeps it positive, because a soTimeout of 0 means
                    // wait forever. Example: 120 ms left gives 120.
                    socketState.socket.soTimeout = minOf(RECEIVE_SLICE_MS, (deadline - now).coerceAtLeast(1L)).toInt()
                    try {
                        // A fresh buffer for each receive; packet.length bounds the parse to the
                        // bytes received.
                        val packetBuffer = ByteArray(MAX_PACKET_SIZE)
                        val packet = DatagramPacket(packetBuffer, packetBuffer.size)
                        socketState.socket.receive(packet)
                        val parsed = MdnsPacketCodec.parsePacket(packet.data, packet.length)
                        MatterSDKLogD(TAG, "userland mDNS packet records=%d from=%s", parsed.records.size, packet.address?.hostAddress)
                        accumulator.accept(parsed, packet.address)
                        // Checked after every packet, even unrelated ones, because any packet may
                        // complete the state. Fallback is allowed only once the grace period or
                        // the deadline permits.
                        if (!cancelled.get() && completeIfResolved(
                                accumulator,
                                request,
                                callback,
                                allowResponderFallback = canUseResponderFallback(request, targetDiscoveredAt, deadline, SystemClock.elapsedRealtime()),
                            )
                        ) {
                            return@execute
                        }
                    } catch (timeout: SocketTimeoutException) {
                        if (
                            !cancelled.get() && completeIfResolved(
                                accumulator,
                                request,
                                callback,
                                allowResponderFallback = canUseResponderFallback(request, targetDiscoveredAt, deadline, SystemClock.elapsedRealtime()),
                            )
                        ) {
                            return@execute
                        }
                    } catch (throwable: Throwable) {
                        MatterSDKLogW(TAG, "userland mDNS packet parse/receive failed name=%s error=%s", request.instanceName, throwable.message ?: throwable.javaClass.simpleName)
                    }
                }
                // Last attempt at the deadline with fallback forced on. chooseAddress still limits
                // the responder fallback to commissionable services.
                if (!cancelled.get() &&
                    !completeIfResolved(
                        accumulator,
                        request,
                        callback,
                        allowResponderFallback = true,
                    )
                ) {
                    MatterSDKLogW(
                        TAG,
                        "userland mDNS resolve timeout name=%s fqdn=%s state=%s",
                        request.instanceName,
                        serviceFqdn,
                        accumulator.diagnosticSummary(),
                    )
                    callback.onComplete(null)
                }
            } catch (throwable: Throwable) {
                if (!cancelled.get()) {
                    MatterSDKLogE(TAG, "userland mDNS resolve failed name=%s error=%s", request.instanceName, throwable.message ?: throwable.javaClass.simpleName)
                    callback.onComplete(null)
                }
            } finally {
                // getAndSet(null) lets whichever runs first, this block or the handle, close the
                // socket, and the other then finds null.
                socketRef.getAndSet(null)?.close()
                releaseMulticastLock(multicastLock)
            }
        }
        // Cancelling only sets the flag and closes the socket; the task releases the multicast
        // lock in its finally block.
        return SimpleMdnsResolveHandle {
            cancelled.set(true)
            socketRef.getAndSet(null)?.close()
        }
    }

    /**
     * Gives false for non-commissionable services or before any host query. Example: target
     * queried at 1000 ms, now 1700 ms gives 700 >= 700, true; it is also true once 250 ms or less
     * remain before the deadline.
     */
    private fun canUseResponderFallback(
        request: MdnsResolveRequest,
        targetDiscoveredAt: Long,
        deadline: Long,
        now: Long,
    ): Boolean {
        if (!MdnsResolveRules.isCommissionable(request.serviceType)) {
            return false
        }
        if (targetDiscoveredAt <= 0L) {
            return false
        }
        // 已发现 SRV target 后，等待地址记录超过宽限期或临近超时时，才允许使用 responder 地址。
        val responderGraceElapsed = now - targetDiscoveredAt >= RESPONDER_FALLBACK_GRACE_MS
        val nearDeadline = deadline - now <= RECEIVE_SLICE_MS
        return responderGraceElapsed || nearDeadline
    }

    /**
     * Returns true only after the callback has received a non-null result, and callers then end
     * the task.
     */
    private fun completeIfResolved(
        accumulator: UserlandMdnsAccumulator,
        request: MdnsResolveRequest,
        callback: MdnsResolveCallback,
        allowResponderFallback: Boolean,
    ): Boolean {
        val resolved = accumulator.toResult(allowResponderFallback = allowResponderFallback) ?: return false
        MatterSDKLogI(
            TAG,
            "userland mDNS resolve success name=%s host=%s address=%s addressSource=%s port=%d txt=%d",
            request.instanceName,
            resolved.hostName,
            resolved.address,
            accumulator.lastAddressSource,
            resolved.port,
            resolved.textEntries?.size ?: 0,
        )
        callback.onComplete(resolved)
        return true
    }

    /**
     * reuseAddress is set before bind so the mDNS port can be shared with other sockets that also
     * set it. If that bind fails, an ephemeral port is used and the process continues.
     */
    private fun openSocketState(): MdnsSocketState {
        // 优先绑定 5353 端口；绑定失败时退回随机端口。
        val socket = try {
            MulticastSocket(null).apply {
                reuseAddress = true
                // A socket whose bind fails is closed before the fallback opens another.
                try { bind(InetSocketAddress(MDNS_PORT)) } catch (t: Throwable) { close(); throw t }
            }
        } catch (throwable: Throwable) {
            MatterSDKLogW(
                TAG,
                "userland mDNS multicast socket fallback to ephemeral port: %s",
                throwable.message ?: throwable.javaClass.simpleName,
            )
            MulticastSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(0))
            }
        }
        // Endpoints are built after bind because building them also joins the groups on this
        // socket.
        val endpoints = buildQueryEndpoints(socket)
        MatterSDKLogI(
            TAG,
            "userland mDNS socket ready port=%d endpoints=%s",
            socket.localPort,
            endpoints.joinToString(",") { it.label },
        )
        return MdnsSocketState(
            socket = socket,
            endpoints = endpoints,
        )
    }

    /**
     * Adds the IPv4 group for each interface with an IPv4 address and the interface-scoped IPv6
     * group for each with an IPv6 address. With no interfaces or no endpoints it uses the IPv4
     * group alone. A failed join is only logged and the endpoint is still kept for sending.
     */
    private fun buildQueryEndpoints(socket: MulticastSocket): List<MdnsQueryEndpoint> {
        val interfaces = mdnsNetworkInterfaces()
        val endpoints = linkedMapOf<String, MdnsQueryEndpoint>()
        if (interfaces.isEmpty()) {
            val endpoint = MdnsQueryEndpoint(InetAddress.getByName(MDNS_IPV4_GROUP), null)
            tryJoinGroup(socket, endpoint)
            endpoints[endpoint.key] = endpoint
            return endpoints.values.toList()
        }
        for (networkInterface in interfaces) {
            val addresses = interfaceAddresses(networkInterface)
            if (addresses.any { it is Inet4Address }) {
                val endpoint = MdnsQueryEndpoint(InetAddress.getByName(MDNS_IPV4_GROUP), networkInterface)
                tryJoinGroup(socket, endpoint)
                endpoints[endpoint.key] = endpoint
            }
            if (addresses.any { it is Inet6Address }) {
                val endpoint = MdnsQueryEndpoint(scopedIpv6MdnsAddress(networkInterface), networkInterface)
                tryJoinGroup(socket, endpoint)
                endpoints[endpoint.key] = endpoint
            }
        }
        if (endpoints.isEmpty()) {
            val endpoint = MdnsQueryEndpoint(InetAddress.getByName(MDNS_IPV4_GROUP), null)
            tryJoinGroup(socket, endpoint)
            endpoints[endpoint.key] = endpoint
        }
        return endpoints.values.toList()
    }

    /**
     * If the address list cannot be read, the interface gets no endpoints and fails
     * isUsableMdnsInterface.
     */
    private fun interfaceAddresses(networkInterface: NetworkInterface): List<InetAddress> {
        return runCatching { Collections.list(networkInterface.inetAddresses) }.getOrElse { emptyList() }
    }

    /**
     * Builds a group address scoped to the interface, with MDNS_IPV6_GROUP passed as the address's
     * host name, so joins and sends target that link.
     */
    private fun scopedIpv6MdnsAddress(networkInterface: NetworkInterface): Inet6Address {
        return Inet6Address.getByAddress(
            MDNS_IPV6_GROUP,
            byteArrayOf(
                0xff.toByte(),
                0x02.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0xfb.toByte(),
            ),
            networkInterface,
        )
    }

    /**
     * When the active network is Wi-Fi and its interface passes the filter, only that interface is
     * used; otherwise every usable interface is.
     */
    private fun mdnsNetworkInterfaces(): List<NetworkInterface> {
        val activeInterfaceName = activeWifiInterfaceName()
        val interfaces = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { iface -> isUsableMdnsInterface(iface) }
        }.getOrElse { throwable ->
            MatterSDKLogW(TAG, "userland mDNS enumerate interfaces failed: %s", throwable.message ?: throwable.javaClass.simpleName)
            emptyList()
        }
        val activeWifiInterface = activeInterfaceName
            ?.let { name -> interfaces.firstOrNull { it.name == name } }
        return if (activeWifiInterface != null) {
            listOf(activeWifiInterface)
        } else {
            interfaces
        }
    }

    /**
     * Any SocketException from the interface queries marks the interface unusable instead of
     * aborting the scan.
     */
    private fun isUsableMdnsInterface(networkInterface: NetworkInterface): Boolean {
        return try {
            val name = networkInterface.name
            val lowerName = name.lowercase(Locale.US)
            !networkInterface.isLoopback &&
                networkInterface.isUp &&
                networkInterface.supportsMulticast() &&
                !isIgnoredInterfaceName(lowerName) &&
                interfaceAddresses(networkInterface).any { address ->
                    !address.isLoopbackAddress && !address.isAnyLocalAddress
                }
        } catch (e: SocketException) {
            false
        }
    }

    /**
     * Prefix match on the lower-cased name; for example "rmnet_data0" and "tun0" are skipped.
     */
    private fun isIgnoredInterfaceName(name: String): Boolean {
        return name.startsWith("lo") ||
            name.startsWith("dummy") ||
            name.startsWith("rmnet") ||
            name.startsWith("tun") ||
            name.startsWith("vpn") ||
            name.startsWith("ipsec")
    }

    /**
     * Returns null when there is no active network, it is not Wi-Fi, it has no interface name, or
     * any lookup throws.
     */
    private fun activeWifiInterfaceName(): String? {
        return runCatching {
            val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return@runCatching null
            val activeNetwork = connectivityManager.activeNetwork ?: return@runCatching null
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return@runCatching null
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return@runCatching null
            }
            connectivityManager.getLinkProperties(activeNetwork)?.interfaceName
        }.getOrElse { throwable ->
            MatterSDKLogW(TAG, "userland mDNS active Wi-Fi interface lookup failed: %s", throwable.message ?: throwable.javaClass.simpleName)
            null
        }
    }

    /**
     * An endpoint without an interface uses the deprecated one-argument joinGroup. Failures are
     * logged and do not stop the resolve.
     */
    private fun tryJoinGroup(
        socket: MulticastSocket,
        endpoint: MdnsQueryEndpoint,
    ) {
        runCatching {
            val networkInterface = endpoint.networkInterface
            if (networkInterface == null) {
                @Suppress("DEPRECATION")
                socket.joinGroup(endpoint.address)
            } else {
                socket.joinGroup(InetSocketAddress(endpoint.address, MDNS_PORT), networkInterface)
            }
        }.onFailure {
            MatterSDKLogW(TAG, "userland mDNS join group failed endpoint=%s error=%s", endpoint.label, it.message ?: it.javaClass.simpleName)
        }
    }

    /**
     * The bare return null exits this function from inside the inline runCatching. Without
     * reference counting, one release frees the lock no matter how often it was acquired.
     */
    @Suppress("DEPRECATION")
    private fun acquireMulticastLock(): WifiManager.MulticastLock? {
        return runCatching {
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
            wifiManager.createMulticastLock(MULTICAST_LOCK_TAG).apply {
                setReferenceCounted(false)
                acquire()
            }
        }.getOrElse { throwable ->
            MatterSDKLogW(TAG, "userland mDNS multicast lock acquire failed: %s", throwable.message ?: throwable.javaClass.simpleName)
            null
        }
    }

    /**
     * isHeld is checked first, and release errors are only logged, so cleanup in finally never
     * throws from here.
     */
    private fun releaseMulticastLock(lock: WifiManager.MulticastLock?) {
        if (lock == null) return
        runCatching {
            if (lock.isHeld) {
                lock.release()
            }
        }.onFailure {
            MatterSDKLogW(TAG, "userland mDNS multicast lock release failed: %s", it.message ?: it.javaClass.simpleName)
        }
    }

    /**
     * Encodes the query once and sends the same bytes to every endpoint. A failed send to one
     * endpoint is logged and the rest are still tried.
     */
    private fun sendQuery(
        socketState: MdnsSocketState,
        names: List<String>,
        qTypes: List<Int>,
    ) {
        val bytes = MdnsPacketCodec.buildQuery(names, qTypes, true)
        socketState.endpoints.forEach { endpoint ->
            runCatching {
                val networkInterface = endpoint.networkInterface
                if (networkInterface != null) {
                    socketState.socket.networkInterface = networkInterface
                }
                val packet = DatagramPacket(bytes, bytes.size, endpoint.address, MDNS_PORT)
                socketState.socket.send(packet)
                MatterSDKLogD(
                    TAG,
                    "userland mDNS query sent names=%s types=%s endpoint=%s socketPort=%d",
                    names.joinToString(),
                    qTypes.joinToString(),
                    endpoint.label,
                    socketState.socket.localPort,
                )
            }.onFailure { throwable ->
                MatterSDKLogW(
                    TAG,
                    "userland mDNS query send failed names=%s types=%s endpoint=%s error=%s",
                    names.joinToString(),
                    qTypes.joinToString(),
                    endpoint.label,
                    throwable.message ?: throwable.javaClass.simpleName,
                )
            }
        }
    }

    companion object {
        private const val TAG = "UserlandMdnsResolver"
        private const val MDNS_PORT = 5353
        private const val MDNS_IPV4_GROUP = "224.0.0.251"
        private const val MDNS_IPV6_GROUP = "ff02::fb"
        /**
         * Total time per resolve when the caller does not pass timeoutMs.
         */
        private const val DEFAULT_TIMEOUT_MS = 3_000L
        /**
         * Re-send interval for both the service and the host queries.
         */
        private const val QUERY_INTERVAL_MS = 450L
        private const val RECEIVE_SLICE_MS = 250L
        /**
         * How long after the first host query the commissionable responder fallback waits for
         * A/AAAA records.
         */
        private const val RESPONDER_FALLBACK_GRACE_MS = 700L
        /**
         * Receive buffer size; longer datagrams do not fit in it.
         */
        private const val MAX_PACKET_SIZE = 9_000
        private const val MULTICAST_LOCK_TAG = "MatterUserlandMdnsResolve"
        private const val ADDRESS_SOURCE_NONE = "none"
        private const val ADDRESS_SOURCE_TARGET_RECORD = "target_record"
        private const val ADDRESS_SOURCE_WAITING_TARGET_RECORD = "waiting_target_record"
        private const val ADDRESS_SOURCE_SERVICE_RESPONDER_FALLBACK = "service_responder_fallback"

        /**
         * A cached pool gives each running resolve its own thread. Daemon threads do not keep the
         * process alive.
         */
        private val EXECUTOR = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "MatterUserlandMdnsResolve").apply { isDaemon = true }
        }
    }
}
