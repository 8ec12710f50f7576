/*
 * Decides whether a BLE scan can run on this device and reports what is missing.
 * checkBleScanPermissions queries the runtime Bluetooth and location permissions, the location
 * service and the adapter state. It combines them into hardRequirementsMet using a rule that
 * depends on the API level, attaches advisory text and logs a summary.
 * getMissingRuntimePermissions builds the list of permissions to request using the same API split,
 * and getPermissionHint turns a status into a short text. Nothing is cached between calls, so each
 * call queries the system again.
 */
package com.drasanex.matter_sdk.matter.utils

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterSDKLogW

/**
 * BLE权限检测工具
 */
internal object BlePermissionChecker {
    private const val TAG = "BlePermissionChecker"
    
    /**
     * 检查所有BLE扫描相关权限和状态
     * @param context Android Context
     * @return BlePermissionStatus 权限状态信息
     */
    fun checkBleScanPermissions(context: Context): BlePermissionStatus {
        val status = BlePermissionStatus()
        
        // 检查运行时权限
        status.bluetoothPermissions = checkBluetoothPermissions(context)
        // Location is queried on every API level, even where it is not required, because the
        // advisory warnings and getPermissionHint read it.
        status.locationPermissions = checkLocationPermissions(context)
        
        // 检查位置服务状态
        status.locationServiceEnabled = checkLocationServiceEnabled(context)
        
        // 检查蓝牙状态
        status.bluetoothEnabled = checkBluetoothEnabled(context)

        // 硬性需求：
        // 1) 蓝牙运行时权限已授予
        // 2) 蓝牙开关已开启
        // 3) 若 SDK < 31，则还需要 位置运行时权限 + 位置服务开启

        val needsLocationForBle = needsLocationForBle()
        // Example: on API 30, with Bluetooth granted and on but the location service off, the
        // result is false. The same state on API 31 gives true plus an advisory.
        status.hardRequirementsMet = if (needsLocationForBle) {
            status.bluetoothPermissions.isGranted && status.locationPermissions.isGranted &&
            status.locationServiceEnabled && status.bluetoothEnabled
        } else {
            status.bluetoothPermissions.isGranted && status.bluetoothEnabled
        }

        // Advisories must be filled in before logPermissionStatus runs, because that method prints
        // them when the hard checks pass.
        status.advisoryWarnings = generateAdvisoryWarnings(status, needsLocationForBle)

        // allPermissionsGranted 与硬性条件是否满足一致
        status.isAllPermissionsGranted = status.hardRequirementsMet
        
        // 记录详细的权限状态
        logPermissionStatus(status, needsLocationForBle)
        
        return status
    }

    /**
     * SDK < 31 时BLE扫描需要位置权限和位置服务
     */
    private fun needsLocationForBle(): Boolean {
        // S is API 31. Below it, the BLE scan path also requires location.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    }

    /**
     * 咨询/诊断信息：仅对 SDK >= 31 提示
     */
    private fun generateAdvisoryWarnings(status: BlePermissionStatus, needsLocationForBle: Boolean): List<String> {
        val advisory = mutableListOf<String>()
        // Below API 31, location failures already count as hard failures and are logged there, so
        // no advisory repeats them.
        if (!needsLocationForBle) {
            // Either cause adds the same single message, so the list holds at most one entry.
            if (!status.locationServiceEnabled || !status.locationPermissions.isGranted) {
                advisory.add("在部分机型上，位置权限/开关未开启可能影响扫描结果 (SDK>=31)")
            }
        }
        return advisory
    }
    
    /**
     * 检查蓝牙权限
     */
    private fun checkBluetoothPermissions(context: Context): BluetoothPermissionStatus {
        val permissions = BluetoothPermissionStatus()
        
        // Only the pair of fields for the running API level is assigned; the other pair keeps the
        // defaults of BluetoothPermissionStatus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 需要新权限
            permissions.bluetoothScan = ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
            
            permissions.bluetoothConnect = ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
            
            // Both new permissions are needed. Having only one of them counts as not granted.
            permissions.isGranted = permissions.bluetoothScan && permissions.bluetoothConnect
        } else {
            // Android 11及以下使用旧权限
            permissions.bluetooth = ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH
            ) == PackageManager.PERMISSION_GRANTED
            
            permissions.bluetoothAdmin = ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_ADMIN
            ) == PackageManager.PERMISSION_GRANTED
            
            // Both legacy permissions are needed in the same way.
            permissions.isGranted = permissions.bluetooth && permissions.bluetoothAdmin
        }
        
        return permissions
    }
    
    /**
     * 检查位置权限
     */
    private fun checkLocationPermissions(context: Context): LocationPermissionStatus {
        val permissions = LocationPermissionStatus()
        
        permissions.accessFineLocation = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        
        permissions.accessCoarseLocation = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        
        // Coarse location alone is enough for this check to pass.
        permissions.isGranted = permissions.accessFineLocation || permissions.accessCoarseLocation
        
        return permissions
    }
    
    /**
     * 检查位置服务是否开启
     */
    private fun checkLocationServiceEnabled(context: Context): Boolean {
        return try {
            // If the service is unavailable, the cast throws, the catch below handles it and the
            // method returns false.
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // P is API 28, where isLocationEnabled was added. Earlier versions count the service
            // as on when either the GPS or the network provider is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || 
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
        } catch (e: Exception) {
            MatterSDKLogE(TAG, "检查位置服务状态失败: ${e.message}")
            // Any failure is reported as "service off", which makes the hard requirements fail
            // below API 31.
            false
        }
    }
    
    /**
     * 检查蓝牙是否开启
     */
    private fun checkBluetoothEnabled(context: Context): Boolean {
        return try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            // The adapter is null on devices without Bluetooth, which is reported as disabled.
            bluetoothAdapter?.isEnabled ?: false
        } catch (e: Exception) {
            MatterSDKLogE(TAG, "检查蓝牙状态失败: ${e.message}")
            false
        }
    }
    
    /**
     * 记录详细的权限状态日志
     */
    private fun logPermissionStatus(status: BlePermissionStatus, needsLocationForBle: Boolean) {
        // On success this logs only the advisories. On failure it logs each unmet hard
        // requirement.
        if (status.hardRequirementsMet) {
            MatterSDKLogI(TAG, "✅ BLE扫描硬性条件通过 (SDK=${Build.VERSION.SDK_INT})")
            if (status.advisoryWarnings.isNotEmpty()) {
                MatterSDKLogW(TAG, "ℹ️ 建议/诊断信息:")
                status.advisoryWarnings.forEach { warning ->
                    MatterSDKLogW(TAG, "  • $warning")
                }
            }
        } else {
            MatterSDKLogW(TAG, "⚠️ BLE扫描硬性条件未满足 (SDK=${Build.VERSION.SDK_INT})")

            // 蓝牙权限
            if (!status.bluetoothPermissions.isGranted) {
                MatterSDKLogW(TAG, "  - 蓝牙权限不足")
                // The SDK check is repeated so the log shows the pair of fields that
                // checkBluetoothPermissions actually set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    MatterSDKLogW(TAG, "    BLUETOOTH_SCAN: ${status.bluetoothPermissions.bluetoothScan}")
                    MatterSDKLogW(TAG, "    BLUETOOTH_CONNECT: ${status.bluetoothPermissions.bluetoothConnect}")
                } else {
                    MatterSDKLogW(TAG, "    BLUETOOTH: ${status.bluetoothPermissions.bluetooth}")
                    MatterSDKLogW(TAG, "    BLUETOOTH_ADMIN: ${status.bluetoothPermissions.bluetoothAdmin}")
                }
            }

            // 蓝牙开关
            if (!status.bluetoothEnabled) {
                MatterSDKLogW(TAG, "  - 蓝牙适配器未开启")
            }

            // 定位（仅 SDK < 31 视为硬性条件）
            if (needsLocationForBle) {
                if (!status.locationPermissions.isGranted) {
                    MatterSDKLogW(TAG, "  - 位置权限不足")
                    MatterSDKLogW(TAG, "    ACCESS_FINE_LOCATION: ${status.locationPermissions.accessFineLocation}")
                    MatterSDKLogW(TAG, "    ACCESS_COARSE_LOCATION: ${status.locationPermissions.accessCoarseLocation}")
                }
                if (!status.locationServiceEnabled) {
                    MatterSDKLogW(TAG, "  - 位置服务未开启")
                }
            }

            MatterSDKLogW(TAG, "💡 提示: 权限不足会导致BLE扫描静默失败，建议在扫描前主动检查并引导用户开启")
        }
    }
    
    /**
     * 获取需要申请的运行时权限列表
     * @param context Android Context
     * @return 需要申请的权限数组
     */
    fun getMissingRuntimePermissions(context: Context): Array<String> {
        val missingPermissions = mutableListOf<String>()
        
        // 蓝牙权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Each permission is checked on its own, so only the ones that are denied are
            // requested.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.BLUETOOTH)
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.BLUETOOTH_ADMIN)
            }
        }
        
        // 位置权限（仅 SDK<31 需要）
        if (needsLocationForBle()) {
            val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            // Nothing is added when either fine or coarse location is held, which matches the rule
            // in checkLocationPermissions.
            if (!hasFine && !hasCoarse) {
                // 请求组合权限中的一个即可，这里添加 FINE
                missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        
        // An empty array means there is nothing to request.
        return missingPermissions.toTypedArray()
    }
    
    /**
     * 获取权限检测结果的人类可读描述
     */
    fun getPermissionHint(status: BlePermissionStatus): String {
        val hints = mutableListOf<String>()
        
        if (!status.bluetoothPermissions.isGranted) {
            hints.add("需要蓝牙权限")
        }
        // The location entries are added on every API level. On 31+, a status with
        // hardRequirementsMet true can therefore still produce "缺少" text.
        if (!status.locationPermissions.isGranted) {
            hints.add("需要位置权限")
        }
        if (!status.locationServiceEnabled) {
            hints.add("需要开启位置服务")
        }
        if (!status.bluetoothEnabled) {
            hints.add("需要开启蓝牙")
        }
        
        // With no hints, a fixed "all satisfied" text is returned. Otherwise, the hints are joined
        // with ", " after a "缺少" prefix.
        return if (hints.isEmpty()) {
            "所有权限已满足"
        } else {
            "缺少: ${hints.joinToString(", ")}"
        }
    }
}
