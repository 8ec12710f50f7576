/*
 * Reads the deviceId from the argument map and returns the pointer that ChipClient gives for the
 * connected device with that ID, as this online-checked command's result.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.command.base.CheckOnlineMatterCommand
import com.drasanex.matter_sdk.utils.MapUtils

class DevicePointerCommand(private val context: Context) : CheckOnlineMatterCommand<Long>() {
    override suspend fun invokeCommand(arguments: Any?): Long? {
        val paramsMap = arguments as Map<*, *>

        val deviceId = MapUtils.getLongValueFromMap(paramsMap, "deviceId")
        return ChipClient.getConnectedDevicePointer(context, deviceId)

    }
}
