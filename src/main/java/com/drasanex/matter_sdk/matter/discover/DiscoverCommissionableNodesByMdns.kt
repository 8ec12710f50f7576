/*
 * Finds a Matter commissionable device over mDNS and returns the first one whose discriminator
 * matches, or null once the timeout passes. startDiscover gets a service browser from ChipClient,
 * browses the _matterc._udp service under a fresh negative handle, and passes a callback that
 * starts a resolve for each newly seen instance name. Each resolve result is checked against the
 * handle, the VP and D TXT values, the optional vendor filter and the discriminator, then sent
 * into a callbackFlow whose first element becomes the result. Closing that flow, whether by the
 * first match, the timeout or cancellation, stops the browse and any resolve recorded under the
 * same handle, where the browser and resolver support stopping. The last browse and resolve
 * handles live in the companion object, so every instance shares them and the next round can stop
 * whatever an earlier round left running.
 */
package com.drasanex.matter_sdk.matter.discover

import android.content.Context
import chip.platform.ChipMdnsCallback
import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import com.drasanex.matter_sdk.matter.nsd.LiveBrowseCapable
import com.drasanex.matter_sdk.matter.nsd.StopDiscoverCapable
import com.drasanex.matter_sdk.matter.nsd.StopResolveCapable
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first

class DiscoverCommissionableNodesByMdns(val context: Context) {
    /**
     * Values stored per instance name in the browse callback's map; the shown code only ever
     * assigns Resolving.
     */
    enum class ServiceState {
        Success, Failed, Resolving
    }

    companion object {
        /**
         * YEE Info Format
         *
         * Byte 0 - Format of the payload. Represent the version of the YEE data
         *          It's 1 for this document.
         * Byte 1 - Device Type (low byte). Represent drasanex device type of product
         *          PRO_THREAD = 2
         * Byte 2 - Device Type (high byte)
         */
        const val YEE_PROTO_VERSION_1 = 1
        const val YEE_DEVICE_TYPE_PRO_THREAD = 2

        private const val TAG = "DiscoverCommissionableNodesByMdns"
        private const val MATTER_UDP_SERVICE_TYPE = "_matterc._udp"
        /**
         * TXT record keys read from each resolved service: D holds the decimal discriminator, VP
         * the decimal vendor and product ids, and YEE the three-byte block read by parseYeeInfo.
         */
        private const val DISCRIMINATOR_KEY = "D"
        private const val VID_PID_KEY = "VP"
        private const val YEE_KEY = "YEE"

        /**
         * Browse handle 生成器
         */
        private val handleGen = AtomicLong(-1L)

        /** 最近一次使用的 Browse handle（便于做状态查询 / stop 等） */
        @Volatile
        private var lastBrowseHandle: Long? = null
        /** 最近一次使用的 Resolve handle */
        @Volatile
        private var lastResolveHandle: Long? = null

        /**
         * If [isShortDiscriminator], compare expected (bits 8-11) with actual (bits 8-11).
         * Otherwise compare all 12 bits.
         */
        internal fun matchesDiscriminator(
            expectedDiscriminator: Int,
            actualLongDiscriminator: Int,
            isShortDiscriminator: Boolean
        ): Boolean {
            // Both sides are cut to 12 bits first. With a short discriminator, an expected value
            // of 0..15 is moved into bits 8-11, so 0xA becomes 0xA00; a larger expected value such
            // as 0xA37 keeps its own bits 8-11. Only those four bits are then compared, so short
            // 0xA matches an advertised 2600 (0xA28). Without the short flag, all 12 bits must be
            // equal.
            val expectedLong = expectedDiscriminator and 0xFFF
            val actualLong = actualLongDiscriminator and 0xFFF
            val expected = if (isShortDiscriminator && expectedLong in 0..0x0F) {
                expectedLong shl 8
            } else {
                expectedLong
            }
            return if (!isShortDiscriminator) {
                expected == actualLong
            } else {
                ((expected ushr 8) and 0x0F) == ((actualLong ushr 8) and 0x0F)
            }
        }
    }

    /**
     * 解析 TXT 中的 YEE 字段。
     *
     * 结构（3 字节）：
     * - Byte0: 数据格式版本（固定 0x01）
     * - Byte1: 设备类型低字节（PRO_THREAD=2）
     * - Byte2: 设备类型高字节
     *
     * @return Pair(dataFormatVersion, yeeDeviceType)；若 YEE 不存在或长度不足返回 null
     */
    private fun parseYeeInfo(txt: Map<String, ByteArray>): Pair<Int, Int>? {
        val yeeBytes = txt[YEE_KEY] ?: return null
        if (yeeBytes.size < 3) {
            MatterSDKLogW(TAG, "YEE value too short: size=${yeeBytes.size}")
            return null
        }
        // Each byte is masked with 0xFF to read it as unsigned. The device type is little-endian,
        // so the bytes [0x01, 0x02, 0x00] give version 1 and type 2, PRO_THREAD.
        val dataFormatVersion = (yeeBytes[0].toInt() and 0xFF)
        val yeeDeviceType = ((yeeBytes[1].toInt() and 0xFF) or
                ((yeeBytes[2].toInt() and 0xFF) shl 8))
        // A version other than 1 is only logged. The pair is still returned and used as parsed.
        if (dataFormatVersion != YEE_PROTO_VERSION_1) {
            MatterSDKLogW(TAG, "YEE proto version unexpected: 0x${dataFormatVersion.toString(16)} (expected 0x${YEE_PROTO_VERSION_1.toString(16)})")
        }
        val deviceTypeName = if (yeeDeviceType == YEE_DEVICE_TYPE_PRO_THREAD) "PRO_THREAD" else "UNKNOWN"
        MatterSDKLogI(TAG, "Parsed YEE - protoVer=0x${dataFormatVersion.toString(16)}," +
                " yeeDeviceType=0x${yeeDeviceType.toString(16)} ($deviceTypeName)")
        return Pair(dataFormatVersion, yeeDeviceType)
    }

    /**
     * On success, index 0 holds the vendor id and index 1 the product id, as handleServiceResolve
     * reads them. A missing VP key also gives null.
     */
    private fun getVidPid(txt: Map<String, ByteArray>): IntArray? {
        val vp = txt[VID_PID_KEY]
        // VP is read as the decimal text "vid+pid", so "65521+32769" gives [65521, 32769]. Text
        // with no '+', with more than one, or with a part that is not decimal gives null.
        return vp?.let { it.toString(Charsets.UTF_8).split("+").takeIf { it.size == 2 }
            ?.let { intArrayOf(it[0].toIntOrNull() ?: return null, it[1].toIntOrNull() ?: return null) } }
    }

    private fun startResolve(
        instanceName: String,
        callback: ChipMdnsCallback,
        callbackHandle: Long,
        contextHandle: Long
    ) {
        // 记录用于后续 stopResolve
        lastResolveHandle = callbackHandle
        // The resolve result comes back through callback.handleServiceResolve with the same
        // callbackHandle and contextHandle. That handler only accepts it when both equal the
        // browse handle that startDiscover passes in.
        MatterSDKLogI(
            TAG,
            "start commissionable resolve through ChipClient resolver" +
                " instanceName=%s" +
                " serviceType=%s",
            instanceName,
            MATTER_UDP_SERVICE_TYPE
        )
        ChipClient.getServiceResolver(context)
            .resolve(
                instanceName,
                MATTER_UDP_SERVICE_TYPE,
                callbackHandle,
                contextHandle,
                callback
            )
    }

    /**
     * 解析阶段停止：从 ChipClient 取 ServiceResolver，若为 StopResolveCapable 则调用 stopResolve。
     */
    private fun stopResolveIfCapable(handle: Long) {
        try {
            // Failures are only logged, so stopping never throws into awaitClose or the
            // stale-handle cleanup.
            val resolver = ChipClient.getServiceResolver(context)
            if (resolver is StopResolveCapable) {
                resolver.stopResolve(handle)
            }
        } catch (e: Exception) {
            MatterSDKLogW(TAG, "stopResolve failed: ${e.message}")
        }
        // The field is cleared only if it still holds this handle, so a handle recorded later by
        // another round is kept.
        if (lastResolveHandle == handle) lastResolveHandle = null
    }

    /**
     * 发现可配网节点：在 [timeoutMs] 内返回首个 discriminator 匹配的设备，超时返回 null。
     * 说明：
     *  - 使用 callbackFlow 管理 stop 时机：
     *      * 找到首个匹配设备后 first() 结束收集 -> 流终止
     *      * 当超时或外部 cancel 时，流自动取消
     *  - 仅需调用一次 stopDiscover（由 awaitClose 块统一负责）。
     */
    suspend fun startDiscover(
        discriminator: Int,
        isShortDiscriminator: Boolean,
        timeoutMs: Long = 10000L) :

    CHIPDeviceInfo? {
        val serviceBrowser = ChipClient.getServiceBrowser(context)
        // The class name is only used in log messages.
        val impl = serviceBrowser::class.java.name
        val liveCapable = serviceBrowser is LiveBrowseCapable
        MatterSDKLogI(TAG, "ServiceBrowser impl=%s liveCapable=%s", impl, liveCapable)
        // 残留清理：在新一轮开始前主动 stopDiscover(旧handle)
        lastBrowseHandle?.let { stale ->
            if (serviceBrowser is StopDiscoverCapable) {
                // The stale handle belongs to an earlier round whose awaitClose did not clear it.
                // Any exception from stopping it is ignored so that the new round still starts.
                try { serviceBrowser.stopDiscover(stale) } catch (_: Exception) { }
            }
            // 同时尝试终止对应的残留 resolve（如果存在且记录了）
            lastResolveHandle?.let { rstale ->
                if (rstale == stale) {
                    // Resolves are started with the browse handle as their callback handle, so a
                    // recorded resolve belongs to the stale round only when the two values are
                    // equal.
                    stopResolveIfCapable(rstale)
                }
            }
        }

        // The generator starts at -1, so the first round gets -2, the next -3, and so on. Each
        // call gets a distinct value, even when calls run concurrently.
        val browseHandle = handleGen.decrementAndGet()
        // browse 上下文 handle 与 browse handle 取相同值
        val browseContextHandle = browseHandle
        // The handle is recorded before browsing starts, so a later call can stop this browse if
        // this round never reaches its cleanup.
        lastBrowseHandle = browseHandle

        // The default timeout is 10000 ms. On timeout, withTimeoutOrNull cancels the flow below,
        // which runs awaitClose, and the method returns null.
        return withTimeoutOrNull(timeoutMs) {
            // The collector takes only the first element, so the first matching device completes
            // the flow and triggers the cleanup in awaitClose.
            callbackFlow<CHIPDeviceInfo> {
                val chipMdnsCallback = object : ChipMdnsCallback {
                    // Tracks the instance names this round has already seen, so that repeated
                    // browse reports do not start a second resolve for the same name.
                    private val stateServiceConnectMap = mutableMapOf<String, ServiceState>()

                    override fun handleServiceBrowse(
                        instanceNameArray: Array<String>?,
                        serviceType: String?,
                        callbackHandle: Long,
                        contextHandle: Long
                    ) {
                        // A null or empty batch is ignored without logging.
                        val instanceNames = instanceNameArray ?: return
                        if (instanceNames.isEmpty()) return

                        // 校验 handle 是否匹配
                        if (callbackHandle == browseHandle && contextHandle == browseContextHandle) {
                            // Reports carrying another round's handles fall to the else branch and
                            // are only logged.
                            instanceNames.forEach { instanceName ->
                                if (stateServiceConnectMap.containsKey(instanceName)) {
                                    MatterSDKLogI(
                                        TAG,
                                        "%s already have connected",
                                        instanceName
                                    )
                                } else {
                                    // The name is marked before the resolve starts, so a report
                                    // that arrives during the resolve is skipped.
                                    stateServiceConnectMap[instanceName] = ServiceState.Resolving

                                    // Passing this makes the result come back to the same callback
                                    // object, whose handle check matches because the same handle
                                    // values are reused.
                                    startResolve(instanceName, this, browseHandle, browseContextHandle)
                                }
                            }
                        } else {
                            MatterSDKLogW(TAG, "browse callback handle mismatch, ignore")
                        }
                    }

                    override fun handleServiceResolve(
                        instanceName: String?,
                        serviceType: String?,
                        hostName: String?,
                        address: String?,
                        port: Int,
                        textEntries: Map<String, ByteArray>?,
                        callbackHandle: Long,
                        contextHandle: Long
                    ) {
                        // Results carrying another round's handles are logged and dropped.
                        if (callbackHandle == browseHandle && contextHandle == browseContextHandle) {
                            MatterSDKLogI(
                                TAG,
                                "handleServiceResolve" +
                                        " instanceName: %s" +
                                        "  serviceType: %s" +
                                        " hostname: %s" +
                                        "  address: %s",
                                instanceName,
                                serviceType,
                                hostName,
                                address
                            )
                            // A missing host name is only logged. Processing continues, and the
                            // result can still be sent if its TXT data passes the checks.
                            if (hostName == null) {
                                MatterSDKLogE(
                                    TAG,
                                    "resolve failed, instanceName: $instanceName" +
                                            "  serviceType: $serviceType"
                                )
                            }
                            // Without TXT entries there are no VP or D values, so nothing is sent
                            // for this instance.
                            if (textEntries == null) return
                            textEntries.forEach { (key, value) ->
                                val strVal = value?.toString(Charsets.UTF_8)
                                MatterSDKLogI(
                                    TAG,
                                    "textEntries key: %s" +
                                            "  value: %s",
                                    key,
                                    strVal
                                )
                            }
                            // 解析 TXT 字段
                            val vidPid = getVidPid(textEntries)
                            // The D value is parsed as decimal text into the 12-bit long
                            // discriminator; other text gives null.
                            val ipLongDiscriminator = textEntries[DISCRIMINATOR_KEY]
                                ?.let { it.toString(Charsets.UTF_8).toIntOrNull() }
                            // Both VP and D are required. If either is missing or unparsable, the
                            // instance is dropped without a result.
                            if (vidPid == null || ipLongDiscriminator == null) {
                                MatterSDKLogD(TAG, "handleServiceResolve vidPid is null or ipLongDiscriminator is null." +
                                        " vidPid: $vidPid, ipLongDiscriminator: $ipLongDiscriminator")
                                return
                            }

                            val vid = vidPid[0]
                            // 如果启用了 vendor filtering 且 vid 不匹配，过滤掉
                            val isTargetVid = vid == ChipClient.TEST_VENDOR_ID || vid == ChipClient.VENDOR_ID
                            if (ChipClient.enableVendorIdFiltering && !isTargetVid) {
                                MatterSDKLogD(TAG, "handleServiceResolve vid is not target vid. Vid: $vid")
                                return
                            }
                            val pid = vidPid[1]

                            // YEE is optional, so a device without it is still reported, with both
                            // YEE fields set to null. YEE is parsed and logged before the
                            // discriminator check, even for devices that then fail that check.
                            val yeeInfo = parseYeeInfo(textEntries)
                            val yeeDataFormatVersion = yeeInfo?.first
                            val yeeDeviceType = yeeInfo?.second
                            if (!matchesDiscriminator(discriminator, ipLongDiscriminator, isShortDiscriminator)) return

                            val info = CHIPDeviceInfo(
                                vid, pid, ipLongDiscriminator, address,
                                yeeDataFormatVersion, yeeDeviceType
                            )
                            // trySend does not suspend. After the first match has closed the flow,
                            // later sends fail without throwing, and their results are ignored.
                            trySend(info)
                        } else {
                            MatterSDKLogW(TAG, "not discover handle")
                        }
                    }
                }
                // 支持实时模式时使用 browseLive，否则使用批量 browse
                if (serviceBrowser is LiveBrowseCapable) {
                    MatterSDKLogI(TAG, "Using browseLive for realtime discovery (handle=${browseHandle})")
                    // Both paths report through the same callback. The live and batch modes differ
                    // only in how the browser delivers instance names.
                    serviceBrowser.browseLive(MATTER_UDP_SERVICE_TYPE, browseHandle, browseContextHandle, chipMdnsCallback)
                } else {
                    MatterSDKLogW(TAG, "LiveBrowseCapable not supported; using batch browse (handle=${browseHandle}, impl=$impl)")
                    MatterSDKLogI(TAG, "Using browse (batch mode) for discovery (handle=${browseHandle})")
                    serviceBrowser.browse(MATTER_UDP_SERVICE_TYPE, browseHandle, browseContextHandle, chipMdnsCallback)
                }

                // callbackFlow 的收尾：在 flow 收集结束（close）或取消（超时/外部 cancel）后执行，只做清理
                awaitClose {
                    // The cleanup runs exactly once per round, whether the flow ended through a
                    // match, the timeout or outside cancellation.
                    MatterSDKLogI(TAG, "discover closed, stopDiscover handle=${browseHandle}")
                    if (serviceBrowser is StopDiscoverCapable) {
                        try {
                            // A failure to stop is logged and does not prevent the remaining
                            // cleanup.
                            serviceBrowser.stopDiscover(browseHandle)
                        } catch (e: Exception) {
                            MatterSDKLogW(TAG, "stopDiscover failed: ${e.message}")
                        }
                    }
                    // 收尾兜底：若仍有记录的 resolve handle（未在回调中清理），尝试 stopResolve
                    lastResolveHandle?.let { rh ->
                        if (rh == browseHandle) {
                            // The resolve is stopped only when the recorded handle is this round's
                            // handle, so another round's resolve is left running.
                            stopResolveIfCapable(rh)
                        }
                    }
                    // 最后清理对 browseHandle 的引用
                    if (lastBrowseHandle == browseHandle) {
                        // The reference is cleared only if no newer round has replaced it, so a
                        // concurrent round's handle stays available for the stale cleanup.
                        lastBrowseHandle = null
                    }
                }
            }.first()
        }
    }
}
