/*
 * Reports whether a Matter device is reachable by connecting through
 * ChipClient.withConnectedDevice with an empty block. The arguments must be a Map whose "deviceId"
 * entry NodeIdUtils parses into a node ID. A successful connection returns true. Any exception
 * from connecting is logged, sent to Dart through MatterToolPlugin and turned into false instead
 * of propagating.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterToolPlugin
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface
import com.drasanex.matter_sdk.utils.NodeIdUtils

class CheckDeviceOnlineCommand(private val context: Context) : MatterCommandInterface<Boolean> {
    companion object {
        private const val _tag = "CheckDeviceOnlineCommand"
    }

    override suspend fun invokeCommand(arguments: Any?): Boolean {
        MatterSDKLogI(_tag, "开始检查设备在线状态")

        // A null or non-Map argument makes this cast throw before the try block, so that error
        // propagates instead of returning false.
        val arguments = arguments as Map<*, *>
        
        // 统一使用 parseOperationalNodeIdFromMap 方法处理 deviceId 解析
        val deviceId = NodeIdUtils.parseOperationalNodeIdFromMap(arguments, "deviceId")

        MatterSDKLogI(_tag, "检查设备在线状态 - deviceId: %d", deviceId)

        try {
            // Success here depends only on whether the connection completes, since the block never
            // uses devicePtr.
            ChipClient.withConnectedDevice(context, deviceId) { devicePtr ->
                // 使用 withConnectedDevice 来检查设备在线状态
            }
            MatterSDKLogI(_tag, "设备在线状态检查成功 - deviceId: %d", deviceId)
            return true
        } catch (e: Exception) {
            MatterSDKLogE(_tag, "设备在线状态检查失败 - deviceId: %d, 错误: %s", deviceId, e.message)
            e.printStackTrace()
            MatterToolPlugin.logToDart(e.toString())
            // Every caught exception maps to false, whatever its cause.
            return false
        }
    }

    /**
     * 不需要设备在线检查，因为这本身就是检查设备在线状态的命令
     */
    override fun isNeedCheckDeviceOnline(): Boolean = false

}
