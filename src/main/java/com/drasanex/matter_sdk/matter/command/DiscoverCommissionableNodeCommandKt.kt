package com.drasanex.matter_sdk.matter.command

import com.drasanex.error_code_core.YLECCCommonReason
import com.drasanex.error_code_core.YLECCError
import com.drasanex.error_code_core.at
import com.drasanex.error_code_core.YLECCLocation
import com.drasanex.matter_sdk.errors.MatterCommissioningKnownReason
import com.drasanex.matter_sdk.errors.Transport
import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.bluetooth.BleScanCancelReason
import com.drasanex.matter_sdk.matter.discover.DiscoverCommissionableNodesByMdns
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async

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
    // Discovery runs on the IO dispatcher with a 10000 ms limit, so the caller's own coroutine is
    // not blocked.
    val deferred = scope.async(Dispatchers.IO) {
        DiscoverCommissionableNodesByMdns(context).startDiscover(
            discriminator,
            isShortDiscriminator,
            10000L
        )
    }
    // Registering the deferred lets other code cancel this search. BLE is cleared because this
    // path never scans over BLE.
    DiscoverCommissionableNodeCommand.ipJobRef = deferred
    DiscoverCommissionableNodeCommand.bleJobRef = null
    return try {
        // A null result means nothing was found and is returned as is. An exception from discovery
        // is rethrown here.
        val result = deferred.await()
        result?.let { MatterSDKLogI("DiscoverCommissionableNodeCommand", "mDNS-only 搜索发现设备: %s", it.toString()) }
        result
    } finally {
        // Clear the reference only if it still points to this search, so a newer search's job is
        // not dropped.
        if (DiscoverCommissionableNodeCommand.ipJobRef === deferred) {
            DiscoverCommissionableNodeCommand.ipJobRef = null
        }
        DiscoverCommissionableNodeCommand.bleJobRef = null
        // Cancel here so the discovery task does not outlive this call if the await itself was
        // cancelled.
        deferred.cancel()
    }
}
