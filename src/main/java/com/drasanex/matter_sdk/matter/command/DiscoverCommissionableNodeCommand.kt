/*
 * Runs Matter commissionable-device discovery for one command call. invokeCommand validates the
 * Map arguments and picks one of three paths from the discoveryFlags bits: combined BLE+mDNS,
 * BLE-only or mDNS-only. It then turns the found CHIPDeviceInfo into a Map. Each path runs under
 * withTimeoutOrNull and maps a stop() cancellation to null, so a timeout or a stop ends as a
 * DeviceNotFound report followed by NoCommissionableDeviceFoundException. Failures are sent to
 * errorSink with a scan/client YLECC error before being thrown, and the companion keeps
 * process-wide job handles that stop() and stopAndJoin() cancel from outside the running
 * coroutine.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import com.drasanex.error_code_core.YLECCCommonReason
import com.drasanex.error_code_core.YLECCError
import com.drasanex.error_code_core.YLECCLocation
import com.drasanex.error_code_core.at
import com.drasanex.matter_sdk.errors.MatterCommissioningKnownReason
import com.drasanex.matter_sdk.errors.Transport
import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.bluetooth.BleScanCancelReason
import com.drasanex.matter_sdk.matter.command.base.ErrorSink
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface
import com.drasanex.matter_sdk.matter.discover.DiscoverCommissionableNodesByMdns
import com.drasanex.matter_sdk.utils.gson.GsonTools
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 发现可配网设备命令
 *
 * 负责通过MDNS和BLE方式发现可配网的Matter设备。
 *
 * 处理流程：
 * 1. 参数验证和提取（discriminator、isShortDiscriminator）
 * 2. 并发扫描启动（MDNS和BLE并行）
 * 3. 超时管理（18秒超时）
 * 4. 结果返回和错误处理
 */
class DiscoverCommissionableNodeCommand(
    internal val context: Context,
    private val sessionId: Long,
    private val errorSink: ErrorSink
) : MatterCommandInterface<Map<*, *>?> {

    /**
     * Every report from this command goes out under the same step name, ERROR_STEP ("discover").
     * Each caller emits here first and then throws, so the sink sees the error even when the
     * exception is later swallowed upstream.
     */
    private fun emitError(message: String, ylError: YLECCError, details: Any? = null) {
        errorSink.emit(ERROR_STEP, message, details, ylError)
    }

    /**
     * 提取并验证 discriminator 参数
     */
    private fun extractDiscriminator(cmd: Map<*, *>): Int {
        // A missing key and an explicit null value are treated the same way: both are reported as
        // ParseError and raise IllegalArgumentException.
        val discriminatorRaw = cmd["discriminator"]
        if (discriminatorRaw == null) {
            val errorMessage = "Discover commissionable node failed: discriminator missing"
            MatterSDKLogE(TAG, errorMessage)
            emitError(
                errorMessage,
                Transport.Ops.scan.at(YLECCLocation.Client).known(YLECCCommonReason.ParseError)
            )
            throw IllegalArgumentException(errorMessage)
        }
        // Any Number is accepted and narrowed with toInt(). For example, a Double 3840.9 becomes
        // 3840, and a Long keeps only its low 32 bits. Range checking happens later, by masking to
        // 12 bits in startDiscover.
        return when (discriminatorRaw) {
            is Int -> discriminatorRaw
            is Number -> discriminatorRaw.toInt()
            else -> {
                val errorMessage = "Discover commissionable node failed: discriminator must be numeric, actual=${discriminatorRaw::class.java.simpleName}"
                MatterSDKLogE(TAG, errorMessage)
                emitError(
                    errorMessage,
                    Transport.Ops.scan.at(YLECCLocation.Client).known(YLECCCommonReason.ParseError)
                )
                throw IllegalArgumentException(errorMessage)
            }
        }
    }

    /**
     * 提取并验证 isShortDiscriminator 参数
     */
    private fun extractIsShortFlag(cmd: Map<*, *>): Boolean {
        // The flag is required and must be a real Boolean. String values such as "true" or numbers
        // like 1 are rejected with ParseError rather than converted.
        val isShortRaw = cmd["isShortDiscriminator"]
        if (isShortRaw == null) {
            val errorMessage = "Discover commissionable node failed: isShortDiscriminator missing"
            MatterSDKLogE(TAG, errorMessage)
            emitError(
                errorMessage,
                Transport.Ops.scan.at(YLECCLocation.Client).known(YLECCCommonReason.ParseError)
            )
            throw IllegalArgumentException(errorMessage)
        }
        return when (isShortRaw) {
            is Boolean -> isShortRaw
            else -> {
                val errorMessage = "Discover commissionable node failed: isShortDiscriminator must be boolean, actual=${isShortRaw::class.java.simpleName}"
                MatterSDKLogE(TAG, errorMessage)
                emitError(
                    errorMessage,
                    Transport.Ops.scan.at(YLECCLocation.Client).known(YLECCCommonReason.ParseError)
                )
                throw IllegalArgumentException(errorMessage)
            }
        }
    }

    /**
     * Extract discoveryFlags from command arguments.
     * When absent, DISCOVERY_FLAG_ALL is used (BLE + mDNS in parallel).
     */
    private fun extractDiscoveryFlags(cmd: Map<*, *>): Int {
        // Unlike the other two parameters, this one is optional. An absent or null value falls
        // back to DISCOVERY_FLAG_ALL (0x03), which selects the combined BLE+mDNS path.
        val raw = cmd["discoveryFlags"] ?: return DISCOVERY_FLAG_ALL
        return when (raw) {
            is Number -> raw.toInt()
            else -> {
                val errorMessage = "Discover commissionable node failed: discoveryFlags must be numeric, actual=${raw::class.java.simpleName}"
                MatterSDKLogE(TAG, errorMessage)
                emitError(
                    errorMessage,
                    Transport.Ops.scan.at(YLECCLocation.Client).known(YLECCCommonReason.ParseError)
                )
                throw IllegalArgumentException(errorMessage)
            }
        }
    }

    /**
     * 启动统一的设备发现流程（中央调度）
     *
     * @return 发现的设备信息，如果没有找到则返回null
     */
    private suspend fun startDiscover(discriminator: Int, isShortDiscriminator: Boolean): CHIPDeviceInfo? {
        // Only the low 12 bits are kept. The short form is the 4-bit value itself in short mode
        // when it fits in 0..15; otherwise it is the top nibble of the 12 bits. For example, short
        // mode with 5 gives 5, and 0xF00 gives (0xF00 ushr 8) and 0xF = 15. Short mode with 0x123
        // does not fit in 0..15, so it falls back to the top nibble, 1.
        val maskedDiscriminator = discriminator and 0xFFF
        val shortDiscriminator =
            if (isShortDiscriminator && maskedDiscriminator in 0..15) {
                discriminator and 0xF
            } else {
                (maskedDiscriminator ushr 8) and 0xF
            }

        MatterSDKLogD(TAG, "开始并发搜索 - fullDiscriminator: %d (0x%03X), shortDiscriminator: %d, isShortMode: %s",
            maskedDiscriminator,
            maskedDiscriminator,
            shortDiscriminator,
            isShortDiscriminator
        )

        // 超时返回 null
        return try {
            // withTimeoutOrNull turns the 18 s limit into a null result instead of an exception. A
            // timeout therefore never reaches invokeCommand's catch blocks and ends up in the
            // not-found branch.
            withTimeoutOrNull(DISCOVER_TIMEOUT_MS) {
                // StartDiscoverScope receives both the masked and the raw discriminator plus this
                // command instance. It runs inside the timeout block, so expiry cancels it.
                StartDiscoverScope(maskedDiscriminator, isShortDiscriminator, this@DiscoverCommissionableNodeCommand, discriminator).discover()
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // 若为外部 stop() 取消，视为正常结束（无设备），返回null
            if (e is DiscoverStoppedException || e.cause is DiscoverStoppedException) {
                // A cancellation that is, or wraps, DiscoverStoppedException comes from stop() or
                // stopAndJoin(). It is turned into null, so a stopped run is reported the same way
                // as finding nothing. Any other cancellation is rethrown unchanged.
                MatterSDKLogD(TAG, "发现流程被 stop() 主动取消")
                null
            } else {
                throw e
            }
        }
    }

    /**
     * BLE-only discovery path (only DISCOVERY_FLAG_BLE set in discoveryFlags).
     * mDNS / NSD scanning is not started. Budget is BLE_DISCOVER_TIMEOUT_MS.
     */
    private suspend fun startDiscoverBleOnly(discriminator: Int, isShortDiscriminator: Boolean): CHIPDeviceInfo? {
        // This path does not mask the discriminator. The raw value and the short flag go straight
        // to StartDiscoverBleOnlyScope, under a 15 s budget.
        MatterSDKLogD(TAG, "开始 BLE-only 搜索 - discriminator: %d, isShort: %s",
            discriminator, isShortDiscriminator)
        return try {
            withTimeoutOrNull(BLE_DISCOVER_TIMEOUT_MS) {
                StartDiscoverBleOnlyScope(discriminator, isShortDiscriminator).discover()
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            if (e is DiscoverStoppedException || e.cause is DiscoverStoppedException) {
                MatterSDKLogD(TAG, "BLE-only 搜索被 stop() 主动取消")
                null
            } else {
                throw e
            }
        }
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod", "TooGenericExceptionCaught")
    override suspend fun invokeCommand(arguments: Any?): Map<*, *>? {
        // A null argument or any non-Map value is rejected up front as ParseError, before any
        // discovery starts.
        val cmd = arguments as? Map<*, *>
            ?: run {
                val errorMessage = "DiscoverCommissionableNodeCommand requires Map arguments, actual=${arguments?.javaClass?.simpleName ?: "null"}"
                MatterSDKLogE(TAG, errorMessage)
                emitError(
                    errorMessage,
                    Transport.Ops.scan.at(YLECCLocation.Client).known(YLECCCommonReason.ParseError)
                )
                throw IllegalArgumentException(errorMessage)
            }

        // 提取参数
        val discriminator = extractDiscriminator(cmd)
        // The parameters are validated in order: discriminator, then isShortDiscriminator, then
        // discoveryFlags. The first failure throws here, outside the try below, so it is reported
        // once and not again as a discovery failure.
        val isShortDiscriminator = extractIsShortFlag(cmd)
        val discoveryFlags = extractDiscoveryFlags(cmd)
        // Only bits 0x01 and 0x02 are examined, and higher bits are ignored. For example, 0x03
        // selects combined, 0x05 BLE-only, 0x02 mDNS-only, and 0x04 selects no transport.
        val hasBleFlag = (discoveryFlags and DISCOVERY_FLAG_BLE) != 0
        val hasIpFlag = (discoveryFlags and DISCOVERY_FLAG_IP) != 0

        MatterSDKLogI(TAG, "开始搜索设备 - discriminator: %d (0x%s), isShortDiscriminator: %s, discoveryFlags=0x%02X (ble=%s, ip=%s)",
            discriminator, discriminator.toString(16), isShortDiscriminator, discoveryFlags, hasBleFlag.toString(), hasIpFlag.toString())

        MatterSDKLogI(TAG, "invokeCommand discriminator: " + discriminator.toString(16))

        // 执行真正的设备发现操作；支持外部通过 stop() 停止
        val result = try {
            when {
                hasBleFlag && hasIpFlag -> startDiscover(discriminator, isShortDiscriminator)
                hasBleFlag -> startDiscoverBleOnly(discriminator, isShortDiscriminator)
                hasIpFlag -> startDiscoverMdnsOnly(discriminator, isShortDiscriminator)
                else -> {
                    // A flag value with neither transport bit set throws inside the try. The
                    // Throwable catch below then reports it as ParseError through the error
                    // mapper.
                    val message = String.format(Locale.US, "discoveryFlags=0x%02X enables no transports", discoveryFlags)
                    throw IllegalArgumentException(message)
                }
            }
        } catch (ce: CancellationException) {
            // Cancellations are logged at debug level and rethrown without calling emitError, so
            // they are treated as control flow rather than reported failures. For
            // BleScanCancelledException, the log also records the enum name of its reason.
            val cancelReason = (ce as? com.drasanex.matter_sdk.matter.bluetooth.BleScanCancelledException)?.reason?.name ?: "expected"
            val cancelDetail = ce.message ?: "cancelled"
            if (ce is com.drasanex.matter_sdk.matter.bluetooth.BleScanCancelledException) {
                MatterSDKLogD(TAG, "discover cancelled as control-flow: type=%s reason=%s detail=%s", ce.javaClass.simpleName, cancelReason, cancelDetail)
            } else {
                MatterSDKLogD(TAG, "discover cancelled as control-flow: type=%s detail=%s", ce.javaClass.simpleName, cancelDetail)
            }
            throw ce
        } catch (e: Throwable) {
            // Any other failure is reported once with a code from
            // mapDiscoverCommissionableThrowableToError and then rethrown. For example, an
            // IllegalStateException maps to InternalCrash.
            val errorMessage = "Discover commissionable nodes failed: ${e.message ?: "unknown error"}"
            MatterSDKLogE(TAG, errorMessage, e)
            emitError(errorMessage, mapDiscoverCommissionableThrowableToError(e))
            throw e
        }

        MatterSDKLogI(TAG, "设备搜索完成 - 结果: %s", result?.toString() ?: "null")

        MatterSDKLogI(TAG, "invokeCommand result $result")

        return if (result != null) {
            // 将Kotlin对象转换为Map便于调试查看（日志脱敏）
            val resultMap = GsonTools.translateObjectToMap(result)

            // 脱敏处理：日志中移除配网 PIN 码
            val sanitizedMap = resultMap?.toMutableMap()?.apply {
                // Only the copy used for logging loses the PIN keys. The map returned to the
                // caller is resultMap, which still contains them.
                remove("setupPinCode")
                remove("setUpPINCode") // 兼容
            }

            MatterSDKLogI(TAG, "转换为Map结果(脱敏): %s", sanitizedMap?.toString() ?: "null")
            // If GsonTools yields no map, the command reports InternalCrash and throws
            // IllegalStateException, even though a device was found.
            resultMap ?: run {
                val errorMessage = "Discover commissionable node failed: translate result to map returns null"
                val exception = IllegalStateException("Failed to translate object to map")
                MatterSDKLogE(TAG, errorMessage)
                emitError(errorMessage, Transport.Ops.scan.at(YLECCLocation.Client).known(YLECCCommonReason.InternalCrash))
                throw exception
            }
        } else {
            MatterSDKLogE(TAG, "设备搜索失败 - 未找到匹配的设备")
            val errorMessage = "Discover commissionable node failed: no devices found (discriminator=$discriminator, short=$isShortDiscriminator)"
            // This repeats startDiscover's short-discriminator calculation so the error detail
            // shows the value that was searched for. Both places must stay in step.
            val discriminatorFull = discriminator and 0xFFF
            val discriminatorShort = if (isShortDiscriminator && discriminatorFull in 0..15) {
                discriminator and 0xF
            } else {
                (discriminatorFull ushr 8) and 0xF
            }
            // The detail always lists every timeout constant, whichever path actually ran. Its
            // timeoutMs field is the 18 s combined budget.
            val errorDetail = mapOf(
                "sessionId" to sessionId,
                "discriminator" to discriminator,
                "discriminatorHex" to String.format(Locale.US, "0x%03X", discriminatorFull),
                "shortDiscriminator" to discriminatorShort,
                "isShortDiscriminator" to isShortDiscriminator,
                "timeoutMs" to DISCOVER_TIMEOUT_MS,
                "ipDiscoverTimeoutMs" to MDNS_DISCOVER_TIMEOUT_MS,
                "bleDiscoverTimeoutMs" to BLE_DISCOVER_TIMEOUT_MS,
                "hint" to "No commissionable nodes discovered via BLE or mDNS within timeout; check BLE adv, mDNS, permissions, and discriminator matching."
            )
            emitError(
                errorMessage,
                Transport.Ops.scan
                    .at(YLECCLocation.Client)
                    .business(MatterCommissioningKnownReason.DeviceNotFound),
                errorDetail
            )
            // 未找到设备时抛出异常
            throw NoCommissionableDeviceFoundException()
        }
    }

    override fun isNeedCheckDeviceOnline(): Boolean {
        return false
    }

    /**
     * 执行仅 mDNS 的发现（跳过 BLE）
     * 超时：10s（不超过整个流程的18s）
     */
    suspend fun startDiscoverMdnsOnly(discriminator: Int, isShortDiscriminator: Boolean = false): CHIPDeviceInfo? {
        // The isShortDiscriminator default of false only matters to direct callers of this public
        // method. invokeCommand always passes the parsed flag.
        MatterSDKLogD(TAG, "开始 mDNS-only 搜索 - discriminator: %d, isShort: %s", discriminator, isShortDiscriminator)
        return try {
            // 10s 总超时
            withTimeoutOrNull(MDNS_ONLY_TIMEOUT_MS) {
                // coroutineScope makes the timeout wait for, and cancel, every child that
                // startDiscoverMdnsOnlyJob starts in this scope.
                kotlinx.coroutines.coroutineScope {
                    // The helper registers its async job in ipJobRef, which lets stop() cancel it
                    // while await is suspended.
                    startDiscoverMdnsOnlyJob(this, discriminator, isShortDiscriminator)
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // As on the other paths, a stop-driven cancellation becomes null, and every other
            // cancellation propagates.
            if (e is DiscoverStoppedException || e.cause is DiscoverStoppedException) {
                MatterSDKLogD(TAG, "mDNS-only 搜索被 stop() 主动取消")
                null
            } else {
                throw e
            }
        }
    }

    companion object {
        const val TAG = "DiscoverCommissionableNodeCommand"

        private const val ERROR_STEP = "discover"

        /**
         * 发现流程总超时时间 (毫秒)
         */
        private const val DISCOVER_TIMEOUT_MS = 18_000L

        /**
         * 外部 stop() 取消发现时使用的取消异常
         */
        class DiscoverStoppedException : kotlinx.coroutines.CancellationException("discover stopped by caller")

        /**
         * These are the bits of the discoveryFlags argument. ALL combines them to 0x03, which is
         * also the default when the argument is absent.
         */
        private const val DISCOVERY_FLAG_BLE = 0x01
        private const val DISCOVERY_FLAG_IP = 0x02
        private const val DISCOVERY_FLAG_ALL = DISCOVERY_FLAG_BLE or DISCOVERY_FLAG_IP

        // 全局句柄以便外部停止发现
        @Volatile
        internal var ipJobRef: kotlinx.coroutines.Job? = null
        /**
         * Like ipJobRef, this handle sits in the companion, so it is shared by every instance in
         * the process. Volatile makes writes from one thread visible to stop() running on another.
         */
        @Volatile
        internal var bleJobRef: kotlinx.coroutines.Job? = null

        // BLE 搜索超时
        private const val BLE_DISCOVER_TIMEOUT_MS = 15_000L

        // mDNS（IP 通道）超时
        private const val MDNS_DISCOVER_TIMEOUT_MS = 10_000L

        // mDNS-only 路径的超时预算（ms）。
        private const val MDNS_ONLY_TIMEOUT_MS = 10_000L

        /**
         * stop() does not suspend or wait. It cancels whichever jobs are currently registered with
         * DiscoverStoppedException and then clears both handles, so the discovery may still be
         * finishing when it returns. The context parameter is not read.
         */
        fun stop(context: Context) {
            MatterSDKLogD(TAG, "外部停止发现：取消mDNS与BLE任务")
            // 竞态安全：仅读取引用并取消；若已被其他路径取消，忽略异常。
            // 注：此处无法获取 errorSink，故用静默 catch 仅打 MatterSDKLogE。
            val job = ipJobRef
            if (job != null) {
                try { job.cancel(DiscoverStoppedException()) } catch (e: Exception) {
                    MatterSDKLogE(TAG, "Failed to cancel mDNS discovery job in stop()", e)
                }
            }
            val bleJob = bleJobRef
            if (bleJob != null) {
                try { bleJob.cancel(DiscoverStoppedException()) } catch (e: Exception) {
                    MatterSDKLogE(TAG, "Failed to cancel BLE discovery job in stop()", e)
                }
            }
            // 严格异步：不阻塞调用线程
            ipJobRef = null
            bleJobRef = null
        }

        /**
         * 协程安全的 stop
         *
         * 先 cancel job，再 join，保证 stop 返回时前一轮 discover 已完全结束。
         */
        @Suppress("TooGenericExceptionCaught")
        suspend fun stopAndJoin() {
            // Capture then clear both refs before touching cancel/join.
            val savedIp = ipJobRef
            // Both handles are cleared before cancelling, so a discovery that starts during the
            // joins can register its own job without being cleared by this call.
            val savedBle = bleJobRef
            ipJobRef = null
            bleJobRef = null
            // Both jobs are cancelled before either is joined, so they wind down concurrently.
            // Joining the IP job first would otherwise delay cancelling the BLE job.
            savedIp?.let {
                try { it.cancel(DiscoverStoppedException()) } catch (e: Exception) {
                    MatterSDKLogE(TAG, "Failed to cancel mDNS discovery job", e)
                }
            }
            savedBle?.let {
                try { it.cancel(DiscoverStoppedException()) } catch (e: Exception) {
                    MatterSDKLogE(TAG, "Failed to cancel BLE discovery job", e)
                }
            }
            // join() only returns once the cancelled job has finished. When stopAndJoin returns,
            // the previous round's registered jobs are therefore complete.
            savedIp?.let {
                try { it.join() } catch (e: Exception) {
                    MatterSDKLogE(TAG, "Failed to join mDNS discovery job", e)
                }
            }
            savedBle?.let {
                try { it.join() } catch (e: Exception) {
                    MatterSDKLogE(TAG, "Failed to join BLE discovery job", e)
                }
            }
        }
    }
}

/**
 * 将搜索可配网设备过程中抛出的异常映射为扫描操作（客户端侧）的 YLECC 错误。
 */
fun mapDiscoverCommissionableThrowableToError(t: Throwable): YLECCError =
    when (t) {
        is TimeoutCancellationException ->
            Transport.Ops.scan.at(YLECCLocation.Client).known(YLECCCommonReason.Timeout)
        is CancellationException ->
            Transport.Ops.scan.at(YLECCLocation.Client).known(YLECCCommonReason.Cancelled)
        is IllegalArgumentException ->
            Transport.Ops.scan.at(YLECCLocation.Client).known(YLECCCommonReason.ParseError)
        is NoCommissionableDeviceFoundException ->
            Transport.Ops.scan.at(YLECCLocation.Client).business(MatterCommissioningKnownReason.DeviceNotFound)
        is IllegalStateException ->
            Transport.Ops.scan.at(YLECCLocation.Client).known(YLECCCommonReason.InternalCrash)
        else -> Transport.Ops.scan.at(YLECCLocation.Client).known(YLECCCommonReason.InternalCrash)
    }

/**
 * BLE 扫描被取消后是否继续等待 mDNS 结果：仅当原因为 [BleScanCancelReason.PREEMPTED] 时继续等待。
 */
internal fun shouldKeepWaitingForMdnsAfterBleCancellation(reason: BleScanCancelReason): Boolean =
    reason == BleScanCancelReason.PREEMPTED

/**
 * 仅通过 mDNS 搜索可配网设备（不使用 BLE）；搜索期间登记 IP job，结束时清理并取消。
 */
internal suspend fun DiscoverCommissionableNodeCommand.startDiscoverMdnsOnlyJob(
    scope: CoroutineScope,
    discriminator: Int,
    isShortDiscriminator: Boolean
): CHIPDeviceInfo? {
    // The async runs on Dispatchers.IO as a child of the caller's coroutineScope, so the outer
    // withTimeoutOrNull cancels it when it expires. The mDNS search receives 10000L, the same
    // value as MDNS_ONLY_TIMEOUT_MS.
    val deferred = scope.async(Dispatchers.IO) {
        DiscoverCommissionableNodesByMdns(context).startDiscover(
            discriminator,
            isShortDiscriminator,
            10000L
        )
    }
    // The deferred is published before the await so that stop() can reach it. bleJobRef is cleared
    // because no BLE job belongs to this run.
    DiscoverCommissionableNodeCommand.ipJobRef = deferred
    DiscoverCommissionableNodeCommand.bleJobRef = null
    return try {
        val result = deferred.await()
        result?.let { MatterSDKLogI("DiscoverCommissionableNodeCommand", "mDNS-only 搜索发现设备: %s", it.toString()) }
        result
    } finally {
        // The handle is cleared only if it still points at this run's deferred. This keeps a newer
        // discovery's handle intact when the two overlap.
        if (DiscoverCommissionableNodeCommand.ipJobRef === deferred) {
            DiscoverCommissionableNodeCommand.ipJobRef = null
        }
        DiscoverCommissionableNodeCommand.bleJobRef = null
        // Cancelling is a no-op if the search already completed. If the await ended through
        // timeout or an exception, this stops the search still running.
        deferred.cancel()
    }
}
