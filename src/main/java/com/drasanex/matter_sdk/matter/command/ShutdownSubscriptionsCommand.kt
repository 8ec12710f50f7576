/*
 * Shuts down every subscription held for one device: the node id is parsed from the deviceId
 * entry, a connection is opened through ChipClient, and inside it the controller's
 * shutdownSubscriptions is called with the controller's fabricIndex and that node id.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterToolPlugin
import com.drasanex.matter_sdk.matter.command.base.CheckOnlineMatterCommand
import com.drasanex.matter_sdk.utils.NodeIdUtils

/**
 * 关闭设备所有订阅的命令
 */
class ShutdownSubscriptionsCommand(private val context: Context) : CheckOnlineMatterCommand<Unit>() {

    /**
     * 关闭指定设备的所有订阅
     * @param arguments 包含必要参数的Map
     */
    override suspend fun invokeCommand(arguments: Any?) {
        val params = arguments as Map<*, *>
        
        // 解析参数
        val nodeId = NodeIdUtils.parseOperationalNodeIdFromMap(params, "deviceId")
        
        // 使用ChipClient的withConnectedDevice方法获取设备连接
        ChipClient.withConnectedDevice(context, nodeId) {
            // fabricIndex is read from the controller inside run, not from the connected device.
            ChipClient.getDeviceController(context).run { shutdownSubscriptions(fabricIndex, nodeId) }
        }

        // Only reached if withConnectedDevice returns without throwing.
        MatterToolPlugin.logToDart("shutdownSubscriptions success")
    }
}
