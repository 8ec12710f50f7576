/*
 * Reads a device's current fabric index: the deviceId string from the argument map is parsed into
 * an operational node id, then a new OperationalCredentialsClusterHandler performs the read and
 * its Int becomes the command result.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import com.drasanex.matter_sdk.matter.cluster_handler.OperationalCredentialsClusterHandler
import com.drasanex.matter_sdk.matter.command.base.CheckOnlineMatterCommand
import com.drasanex.matter_sdk.utils.NodeIdUtils

/**
 * 读取设备当前Fabric索引的命令
 */
class ReadCurrentFabricIndexCommand(private val context: Context) : CheckOnlineMatterCommand<Int>() {

    /**
     * 获取设备当前Fabric索引
     * @param arguments 包含必要参数的Map
     * @return 设备当前Fabric索引
     */
    override suspend fun invokeCommand(arguments: Any?): Int {
        val params = arguments as Map<*, *>
        // A missing or non-String deviceId is rejected with IllegalArgumentException before any
        // handler is created.
        val deviceId = params["deviceId"] as? String
            ?: throw IllegalArgumentException("deviceId is required and must be a string")

        val nodeId = NodeIdUtils.parseOperationalNodeIdString(deviceId)

        // 创建操作凭证集群处理器
        val handler = OperationalCredentialsClusterHandler(context)
        return handler.readCurrentFabricIndex(nodeId)
    }
}
