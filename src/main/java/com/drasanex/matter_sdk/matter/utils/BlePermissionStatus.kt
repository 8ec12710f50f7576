/*
 * Holds a mutable snapshot of Bluetooth and location permission results plus adapter and
 * location-service state; every field defaults to false or empty until set.
 */
package com.drasanex.matter_sdk.matter.utils

data class BlePermissionStatus(
    var bluetoothPermissions: BluetoothPermissionStatus = BluetoothPermissionStatus(),
    var locationPermissions: LocationPermissionStatus = LocationPermissionStatus(),
    var locationServiceEnabled: Boolean = false,
    var bluetoothEnabled: Boolean = false,
    var isAllPermissionsGranted: Boolean = false,
    var hardRequirementsMet: Boolean = false,
    var advisoryWarnings: List<String> = emptyList()
)
