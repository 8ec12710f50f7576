/*
 * Updates a device's access control list: the deviceId string is parsed to a node id, and the
 * aclList entry is handed unchanged to a new AccessControlClusterHandler's updateAclList.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import com.drasanex.matter_sdk.matter.cluster_handler.AccessControlClusterHandler
import com.drasanex.matter_sdk.matter.command.base.CheckOnlineMatterCommand
import com.drasanex.matter_sdk.utils.NodeIdUtils

/**
 * 更新ACL列表命令
 * 用于更新Matter设备上的访问控制列表设置
 */
class UpdateAclListCommand(private val context: Context) : CheckOnlineMatterCommand<Unit>() {

    /**
     * 更新设备ACL列表
     * @param arguments 包含必要参数的Map
     */
    override suspend fun invokeCommand(arguments: Any?) {
        val params = arguments as Map<*, *>

        // 解析参数
        val deviceId = params["deviceId"] as? String
            ?: throw IllegalArgumentException("deviceId is required and must be a string")
        
        // 解析节点ID
        val nodeId = NodeIdUtils.parseOperationalNodeIdString(deviceId)

        // 解析ACL列表
        val aclList = params["aclList"] as? List<Map<*, *>>
            ?: throw IllegalArgumentException("aclList is required and must be a list")

        // 创建集群处理器实例
        val handler = AccessControlClusterHandler(context)
        
        // 调用集群处理器的更新方法
        handler.updateAclList(nodeId, aclList)
    }
}
