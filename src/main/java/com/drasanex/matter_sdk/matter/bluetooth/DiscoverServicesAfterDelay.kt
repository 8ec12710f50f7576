/*
 * Waits 300 ms, then starts GATT service discovery if the coroutine is still active; a null GATT
 * returns without doing anything.
 */
package com.drasanex.matter_sdk.matter.bluetooth

import android.bluetooth.BluetoothGatt
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 延迟后触发服务发现（需在连接成功后调用）
 */
internal suspend fun CoroutineScope.discoverServicesAfterDelay(gatt: BluetoothGatt?) {
    delay(300L)
    // Checks again after the delay because the scope may have been cancelled while waiting.
    if (isActive) {
        if (gatt == null) {
            return
        }
        MatterSDKLogI("BluetoothManager", "开始发现服务")
        MatterSDKLogI("chip.BluetoothManager|onConnectionStateChange", "Discovering Services...")
        // 通过 GATT 客户端处理服务发现
        gatt.discoverServices()
    }
}
