/*
 * Reads the access control list of one Matter node. The deviceId string from the argument map is
 * converted to an operational node id and passed to AccessControlClusterHandler.readAclList, whose
 * list of entry maps is returned unchanged. A missing or non-string deviceId throws
 * IllegalArgumentException.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import com.drasanex.matter_sdk.matter.cluster_handler.AccessControlClusterHandler
import com.drasanex.matter_sdk.matter.command.base.CheckOnlineMatterCommand
import com.drasanex.matter_sdk.utils.NodeIdUtils

/**
 * 读取 ACL 列表
 */
class ReadAclListCommand(private val context: Context) : CheckOnlineMatterCommand<List<Map<String, Any?>>>() {
    override suspend fun invokeCommand(arguments: Any?): List<Map<String, Any?>> {
        val deviceId = (arguments as Map<*, *>)["deviceId"] as? String
            ?: throw IllegalArgumentException("deviceId is required and must be a string")
        val nodeId = NodeIdUtils.parseOperationalNodeIdString(deviceId)
        val handler = AccessControlClusterHandler(context)
        return handler.readAclList(nodeId)
    }
}
