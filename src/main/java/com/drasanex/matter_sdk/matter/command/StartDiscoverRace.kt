/*
 * Races a BLE search against an mDNS search for one discriminator and prefers BLE. Both run as
 * IO-dispatched async jobs in the caller's scope and are published in the command's shared job
 * references. BLE is awaited first. Only when BLE yields no device does the code fall back to an
 * mDNS result, either cached by a completion handler or awaited up to an 18-second overall
 * deadline. Every exit clears the references and cancels both jobs.
 */
package com.drasanex.matter_sdk.matter.command

import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import com.drasanex.matter_sdk.matter.bluetooth.BleScanCancelledException
import com.drasanex.matter_sdk.matter.discover.DiscoverCommissionableNodesByBle
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * disc12 appears only in log text, while discriminator is what both searches receive.
 */
internal class StartDiscoverRace(
    private val disc12: Int,
    private val isShortDiscriminator: Boolean,
    private val command: DiscoverCommissionableNodeCommand,
    private val discriminator: Int,
) {
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun discover(scope: kotlinx.coroutines.CoroutineScope): CHIPDeviceInfo? {
        // BLE优先，mDNS仅在BLE未发现设备时使用
        val cachedDevice = AtomicReference<CHIPDeviceInfo?>(null)
        // This is a monotonic start time, so the mDNS deadline counts from the launch of both jobs
        // rather than from the end of the BLE wait.
        val raceStartedAt = android.os.SystemClock.elapsedRealtime()

        val ipDeferred = scope.async(Dispatchers.IO) {
            startMdnsDiscover(command, discriminator, isShortDiscriminator)
        }
        val bleDeferred = scope.async(Dispatchers.IO) {
            DiscoverCommissionableNodesByBle().startDiscover(discriminator, isShortDiscriminator)
        }
        DiscoverCommissionableNodeCommand.ipJobRef = ipDeferred
        DiscoverCommissionableNodeCommand.bleJobRef = bleDeferred

        // Keep the mDNS result for the fallback once the IP job has completed normally
        ipDeferred.invokeOnCompletion { cause ->
            if (cause == null) {
                // getCompleted cannot throw here, since a null cause means normal completion. A
                // null mDNS result leaves the cache empty, which leads to the awaited fallback.
                ipDeferred.getCompleted()?.let { cachedDevice.set(it) }
            }
        }

        try {
            // This evaluates to 15,000 ms, the longest the BLE result is awaited. On timeout
            // bleDevice stays null and the BLE job keeps running until it is cancelled below.
            val bleWaitBudgetMs =
                minOf(15_000L, 16_800L.coerceAtLeast(0L))
            var bleDevice: CHIPDeviceInfo? = null
            try {
                bleDevice = withTimeoutOrNull(bleWaitBudgetMs) {
                    bleDeferred.await()
                }
            } catch (error: BleScanCancelledException) {
                // Only reasons the helper accepts continue to the mDNS fallback with bleDevice
                // still null. Any other reason propagates, and the outer catch releases both jobs.
                if (!shouldKeepWaitingForMdnsAfterBleCancellation(error.reason)) {
                    throw error
                }
                MatterSDKLogW(
                    "DiscoverCommissionableNodeCommand",
                    "BLE discover preempted; keep waiting for mDNS fallback and do not terminalize it here (disc=0x%03X, short=%s)",
                    disc12,
                    isShortDiscriminator.toString(),
                )
            }
            if (bleDevice != null) {
                MatterSDKLogI("DiscoverCommissionableNodeCommand", "BLE最终发现，使用BLE: %s", bleDevice.toString())
                MatterSDKLogI("DiscoverCommissionableNodeCommand", "on ble device discovered: $bleDevice")
                ipDeferred.cancel()
                release(ipDeferred, bleDeferred)
                return bleDevice
            }

            bleDeferred.cancel()
            val cached = cachedDevice.get()
            if (cached == null) {
                // This is the remainder of an 18,000 ms budget counted from raceStartedAt. After a
                // full 15,000 ms BLE wait about 3,000 ms remain, and after a BLE null at 2,000 ms
                // about 16,000 ms remain. Zero makes the wait return null at once.
                val fallbackTimeoutMs =
                    (18_000L - (android.os.SystemClock.elapsedRealtime() - raceStartedAt))
                        .coerceAtLeast(0L)
                val mdnsDevice = withTimeoutOrNull(fallbackTimeoutMs) { ipDeferred.await() }
                if (mdnsDevice != null) {
                    MatterSDKLogI(
                        "DiscoverCommissionableNodeCommand",
                        "BLE未发现，回落mDNS(await): %s",
                        mdnsDevice.toString(),
                    )
                    MatterSDKLogI(
                        "DiscoverCommissionableNodeCommand",
                        "on lan ip device discovered (fallback await): $mdnsDevice",
                    )
                }
                release(ipDeferred, bleDeferred)
                return mdnsDevice
            }
            MatterSDKLogI(
                "DiscoverCommissionableNodeCommand",
                "BLE未发现，使用已缓存mDNS结果回落: %s",
                cached.toString(),
            )
            MatterSDKLogI("DiscoverCommissionableNodeCommand", "on lan ip device discovered (fallback cached): $cached")
            release(ipDeferred, bleDeferred)
            return cached
        } catch (error: Throwable) {
            release(ipDeferred, bleDeferred)
            throw error
        }
    }

    /**
     * Clears both references unconditionally and cancels both jobs. Cancelling an already finished
     * job has no effect.
     */
    private fun release(ipDeferred: Deferred<*>, bleDeferred: Deferred<*>) {
        DiscoverCommissionableNodeCommand.ipJobRef = null
        DiscoverCommissionableNodeCommand.bleJobRef = null
        ipDeferred.cancel()
        bleDeferred.cancel()
    }
}
