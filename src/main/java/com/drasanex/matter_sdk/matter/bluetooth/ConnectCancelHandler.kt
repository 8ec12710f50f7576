/*
 * Runs when the BLE connect coroutine is cancelled: it closes the connector's current GATT, then
 * cancels every child job of bleJob.
 */
package com.drasanex.matter_sdk.matter.bluetooth

import com.drasanex.matter_sdk.matter.MatterSDKLogI
import kotlinx.coroutines.cancelChildren

/**
 * 蓝牙连接协程被取消时执行：清理 Gatt 并取消子任务
 */
internal class ConnectCancelHandler(private val manager: BleConnector) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        MatterSDKLogI("BluetoothManager", "蓝牙连接被取消")
        manager.safeCloseGatt(manager.bleGatt)
        manager.bleJob.cancelChildren()
    }
}
