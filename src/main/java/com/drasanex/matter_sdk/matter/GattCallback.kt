package com.drasanex.matter_sdk.matter

import android.bluetooth.BluetoothGatt

/**
 * Receives BLE GATT connection state changes. The gatt argument is nullable, so implementations
 * must handle a null client.
 */
fun interface GattCallback {
    /**
     * Handle BLE gatt connection state change
     * @param gatt gatt client
     * @param status if success
     * @param newState BluetoothProfile.STATE_CONNECTED or BluetoothProfile.STATE_DISCONNECTED
     */
    fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int)
}
