/*
 * Asks the user to turn Bluetooth on by starting the system enable-Bluetooth activity.
 */
package com.drasanex.matter_sdk.utils

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.drasanex.matter_sdk.matter.MatterSDKLogE

class BluetoothUtils {
    companion object {
        fun setBleEnable(
            context: Context
        ) {
            val enableBtIntent =
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).apply {
                    // The new-task flag lets the request start from a non-activity context such as
                    // the application context.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

            // On API 31 and above without BLUETOOTH_CONNECT it only logs and returns, so no prompt
            // appears; older versions skip this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 （API 等级 31）及以上需要 BLUETOOTH_CONNECT 权限
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    MatterSDKLogE("BluetoothUtils", "setBleEnable: bluetooth permission is denied")
                    return
                }
            }
            context.startActivity(enableBtIntent)
        }
    }
}
