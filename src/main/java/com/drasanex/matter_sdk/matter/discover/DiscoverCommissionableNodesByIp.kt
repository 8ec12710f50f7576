/*
 * Finds a commissionable Matter node on the local network over mDNS whose TXT record matches a
 * requested discriminator. startDiscover browses the commissionable UDP service type, and each
 * newly seen instance name is passed once to startResolve. Resolved records come back to the same
 * callback object, which parses the VP and D entries, applies optional vendor filtering and
 * discriminator matching, and emits a CHIPDeviceInfo into a callback flow. The first emitted
 * device ends the wait. If none arrives within 7000 ms the result is null. The map of seen
 * instances lives inside the callback object, so each startDiscover call begins with fresh state.
 */
package com.drasanex.matter_sdk.matter.discover

import android.content.Context
import android.util.Log
import chip.platform.ChipMdnsCallback
import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import com.drasanex.matter_sdk.matter.ChipClient
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first

class DiscoverCommissionableNodesByIp(val context: Context) {

    //获取TXT键值对中的VP字段
    private fun getVidPid(textEntries: Map<String?, ByteArray?>): IntArray? {
        // Stays null unless the value splits into exactly two decimal parts. For example,
        // "65521+32769" gives [65521, 32769], while a value holding only the vendor ID gives null.
        var vidPid: IntArray? = null
        textEntries[VID_PID_KEY]?.run {
            String(this).split("+").apply {
                if (size == 2) {
                    val vid = this[0].toIntOrNull()
                    val pid = this[1].toIntOrNull()
                    if (vid != null && pid != null) vidPid = intArrayOf(vid, pid)
                }
            }
        }
        return vidPid
    }

    /**
     * Hands one instance name to the ChipClient resolver with the same fixed handles used for
     * browsing; the result arrives in handleServiceResolve of the given callback, which keeps it
     * only if its context handle equals CONTEXT_HANDLE.
     */
    private fun startResolve(
        context: Context, instanceName: String, mdnsCallback: ChipMdnsCallback,
    ) {
        ChipClient.getServiceResolver(context).apply {
            resolve(
                instanceName,
                MATTER_UDP_SERVICE_TYPE,
                CONTEXT_HANDLE,
                CALLBACK_HANDLE,
                mdnsCallback
            )
        }
    }

    //通过MDNS解析服务和过滤结果
    suspend fun startDiscover(discriminator: Int): CHIPDeviceInfo? {
        val serviceBrowser = ChipClient.getServiceBrowser(context)
        // withTimeoutOrNull returns null rather than throwing when no matching device has been
        // emitted within 7000 ms, and cancels the flow collection at that point.
        return withTimeoutOrNull(7000L) {
            callbackFlow {
                val chipMdnsCallback = object : ChipMdnsCallback {

                    // Keyed by instance name so that a name reported again by later browse results
                    // does not start a second resolve.
                    private val stateServiceConnectMap =
                        mutableMapOf<String, ServiceState>()

                    override fun handleServiceBrowse(
                        instanceName: Array<out String>?,
                        serviceType: String?,
                        callbackHandle: Long,
                        contextHandle: Long,
                    ) {
                        // A null or empty name array does nothing.
                        instanceName?.takeIf { it.isNotEmpty() }?.let { names ->
                            for (name in names) {
                                when {
                                    stateServiceConnectMap.containsKey(name).not() -> {
                                        stateServiceConnectMap[name] = ServiceState.Resolving
                                        startResolve(
                                            context,
                                            name,
                                            this
                                        )
                                    }

                                    else -> {
                                        Log.i(TAG, "$name already have connected")
                                    }
                                }
                            }
                        }
                    }

                    override fun handleServiceResolve(
                        instanceName: String?,
                        serviceType: String?,
                        hostName: String?,
                        address: String?,
                        port: Int,
                        textEntries: Map<String?, ByteArray?>?,
                        callbackHandle: Long,
                        contextHandle: Long,
                    ) {
                        // 如果contextHandle不是发现用的Handle则抛弃
                        if (contextHandle != CONTEXT_HANDLE) {
                            Log.w(TAG, "not discover handle")
                            return
                        }
                        Log.i(
                            TAG,
                            "handleServiceResolve instanceName: $instanceName  serviceType: $serviceType hostname: $hostName  address: $address",
                        )
                        // A missing host name is only logged; the TXT entries are still parsed and
                        // can still produce a device, with whatever address was passed.
                        if (hostName == null) {
                            Log.e(
                                TAG,
                                "resolve failed, instanceName: $instanceName  serviceType: $serviceType",
                            )
                        }
                        // With null textEntries nothing is emitted for this record.
                        textEntries?.apply {
                            for ((key, valueBytes) in this) {
                                // Decoded with the platform default charset, for logging only.
                                val value = valueBytes?.let { String(it) }
                                Log.i(TAG, "textEntries key: $key  value: $value")
                            }

                            //读取VID/PID和discriminator
                            val vidPid = getVidPid(this)
                            // The D entry is read as a decimal string, e.g. "3840"; other text gives null.
                            val ipLongDiscriminator =
                                this[DISCRIMINATOR_KEY]?.let { String(it).toIntOrNull() }

                            // Both VP and D must parse as decimal numbers; otherwise the record is
                            // logged and dropped. A record that passes every check below is sent
                            // with trySend, and first() takes the first such value.
                            if (vidPid != null && ipLongDiscriminator != null) {
                                val vid = vidPid[0]
                                val pid = vidPid[1]

                                //开启VID配置项校验
                                if (ChipClient.enableVendorIdFiltering
                                    //Vid既不是配置的VID也不是测试VID(0xFFF2)
                                    && vid != ChipClient.VENDOR_ID && vid != ChipClient.TEST_VENDOR_ID
                                ) {
                                    Log.d(TAG, "handleServiceResolve vid is not target vid. Vid: $vid")
                                    return
                                }

                                //如果discriminator不相符
                                //舍弃 ——> 该Chip设备不是传进来的Discriminator
                                //对应
                                if (discriminator and 0xF00 != ipLongDiscriminator and 0xF00) return
                                // Bits 8 to 11 already match, and higher bits are never compared.
                                // The low byte is compared only when the requested one is nonzero.
                                // For example, a request of 3840 (0xF00) has low byte 0, so an
                                // advertised 3850 (0xF0A) passes. A request of 3850 needs an
                                // advertised low byte of exactly 0x0A.
                                val discriminatorLow8BitValue = discriminator and 0xFF
                                val ipLongDiscriminatorLow8BitValue = ipLongDiscriminator and 0xFF
                                if (discriminatorLow8BitValue != 0 &&
                                    discriminatorLow8BitValue != ipLongDiscriminatorLow8BitValue
                                ) {
                                    Log.e(
                                        TAG,
                                        "handleServiceResolve discriminator low8BitValue not equals ipLongDiscriminator low8BitValue",
                                    )
                                    return
                                }

                                //成功搜寻到Chip设备并且发射出去
                                trySend(
                                    CHIPDeviceInfo(
                                        vid,
                                        pid,
                                        ipLongDiscriminator,
                                        address,
                                    ),
                                )
                            } else {
                                Log.d(
                                    TAG,
                                    "handleServiceResolve vidPid is null or ipLongDiscriminator is null. vidPid: $vidPid, ipLongDiscriminator: $ipLongDiscriminator"
                                )
                            }
                        }
                    }
                }
                // Browsing starts inside the flow builder so that the callback's trySend goes into
                // this flow's channel; every callback runs on the object created above.
                serviceBrowser.browse(
                    MATTER_UDP_SERVICE_TYPE,
                    CONTEXT_HANDLE,
                    CALLBACK_HANDLE,
                    chipMdnsCallback
                )

                // Keeps the producer open until first() receives a value or the timeout cancels
                // collection; callbackFlow throws if its block returns without awaitClose.
                awaitClose {
                }
            }.first()
        }
    }

    /**
     * Per-instance states kept in the browse callback's map; an entry marks a name that has
     * already been sent to resolve.
     */
    enum class ServiceState {
        Success, Failed, Resolving
    }

    companion object {
        /**
         * Service type used for both browsing and resolving.
         */
        private const val MATTER_UDP_SERVICE_TYPE = "_matterc._udp"
        private const val TAG = "DiscoverCommissionableNodesHelper"
        /**
         * TXT key whose value holds vendor and product IDs joined by a plus sign.
         */
        private const val VID_PID_KEY = "VP"
        /**
         * TXT key holding the advertised discriminator as decimal text.
         */
        private const val DISCRIMINATOR_KEY = "D"
        private const val CALLBACK_HANDLE = -1L
        /**
         * handleServiceResolve accepts only results carrying this context handle.
         */
        private const val CONTEXT_HANDLE = -1L
    }

}
