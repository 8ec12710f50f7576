/*
 * Mutable per-permission Bluetooth grant flags plus an overall isGranted flag, all false by
 * default.
 */
package com.drasanex.matter_sdk.matter.utils

data class BluetoothPermissionStatus(
    var bluetoothScan: Boolean = false,
    var bluetoothConnect: Boolean = false,
    var bluetooth: Boolean = false,
    var bluetoothAdmin: Boolean = false,
    var isGranted: Boolean = false
)
