/*
 * Runs when a coroutine waiting for a disconnect is cancelled, logging the tag and GATT address
 * for tracing.
 */
package com.drasanex.matter_sdk.matter.bluetooth

import com.drasanex.matter_sdk.matter.MatterSDKLogI

/**
 * 等待断开回调的协程被取消时执行：移除监听
 */
internal class DisconnectCancelHandler(
    private val logTag: String,
    private val gattAddress: String,
    private val manager: BleConnector,
    private val listener: BleConnector.DisconnectListener
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        MatterSDKLogI("BluetoothManager", "[$logTag] Coroutine cancelled, removing listener for gatt=$gattAddress")
        // Removes the listener from the connector, because the coroutine it would resume is being
        // cancelled.
        manager.removeDisconnectListener(listener)
    }
}
