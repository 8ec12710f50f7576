/*
 * Completion callback for the IP discovery job: on success it stores the device info in the shared
 * atomic cache instead of returning it, logging only while BLE is still pending.
 */
package com.drasanex.matter_sdk.matter.command

import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class IpCacheHandler(
    private val scope: CoroutineScope,
    private val ipJob: Deferred<CHIPDeviceInfo>,
    private val ipCache: AtomicReference<CHIPDeviceInfo>,
    private val bleJob: Deferred<CHIPDeviceInfo>
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        // Failure or cancellation arrives as a non-null error, so the cache is left untouched.
        if (error != null) return
        // If getCompleted throws, runCatching yields null and the write is skipped.
        runCatching { ipJob.getCompleted() }.getOrNull()?.let { info ->
            // 缓存 mDNS 结果，不立即返回
            ipCache.set(info)
            if (!bleJob.isCompleted) {
                MatterSDKLogI("DiscoverCommissionableNodeCommand", "mDNS先到（缓存，不立即返回）: %s", info.toString())
                MatterSDKLogI("DiscoverCommissionableNodeCommand", "on lan ip device discovered (cached): $info")
            }
        }
    }
}
