/*
 * After a 200 ms pause, requests an MTU of 247 and continues the connect flow through
 * callback.tryResumeOnce. If the request is rejected, it continues at once; otherwise a 3 s
 * watchdog continues only if no MTU callback has resumed it first.
 */
package com.drasanex.matter_sdk.matter.bluetooth

import android.bluetooth.BluetoothGatt
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 服务发现成功后请求 MTU，并在超时或请求失败时通过 tryResumeOnce 继续连接流程
 */
internal suspend fun CoroutineScope.requestMtuThenResume(callback: GattCallback, gatt: BluetoothGatt?) {
    delay(200L)
    if (isActive) {
        if (gatt == null) {
            return
        }
        MatterSDKLogI("BluetoothManager", "请求 MTU: 247")
        val requestMtuResult = gatt.requestMtu(247)
        if (!requestMtuResult) {
            // requestMtu 返回 false 时不等待回调，直接继续
            MatterSDKLogI("BluetoothManager", "requestMtu 返回 false，直接继续")
            callback.tryResumeOnce(gatt)
        } else {
            // 添加超时机制：如果 3 秒内没有收到回调，直接继续
            launch {
                delay(3000L)
                // If the MTU callback already resumed, the watchdog does nothing.
                if (!callback.resumed.get()) {
                    MatterSDKLogI("BluetoothManager", "等待 MTU 回调超时 %dms，直接继续", 3000L)
                    callback.tryResumeOnce(gatt)
                }
            }
        }
    }
}
