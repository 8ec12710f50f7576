/*
 * Subscribes to attribute changes on one device. The argument map supplies the node id, dotted
 * attribute paths and the report intervals. The paths are converted to ChipAttributePath objects,
 * and a report callback for that node and path list is taken from MatterSubscribeCache. Inside a
 * ChipClient connection, the controller's subscribeToPath is called with the connection's device
 * pointer, the cached report callback, and two callbacks built here that only log. Those two
 * callbacks fire when the subscription is set up or retried, and the reports themselves go to the
 * cached callback.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import chip.devicecontroller.ReportCallback
import chip.devicecontroller.ResubscriptionAttemptCallback
import chip.devicecontroller.SubscriptionEstablishedCallback
import chip.devicecontroller.model.ChipAttributePath
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterConstants
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.command.base.CheckOnlineMatterCommand
import com.drasanex.matter_sdk.matter.command.subscribe.MatterSubscribeCache
import com.drasanex.matter_sdk.utils.NodeIdUtils

/**
 * 订阅设备属性变更的命令
 */
class SubscribeAttributesCommand(private val context: Context) : CheckOnlineMatterCommand<Unit>() {

    /**
     * 订阅指定路径的设备属性变更
     * @param arguments 包含必要参数的Map
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invokeCommand(arguments: Any?) {
        val params = arguments as Map<*, *>

        // 解析参数
        val nodeId = NodeIdUtils.parseOperationalNodeIdFromMap(params, "deviceId")
        // Unchecked casts: a missing key or a wrong type throws here, while list elements are only
        // checked when getChipAttributePaths splits them.
        val attributePaths = params["attributePaths"] as List<String>
        val minInterval = params["minInterval"] as Int
        val maxInterval = params["maxInterval"] as Int

        // Paths are parsed before connecting, so a malformed path fails without opening a
        // connection.
        val chipAttributePaths = getChipAttributePaths(attributePaths)
        // 创建报告回调
        val reportCallback: ReportCallback = MatterSubscribeCache.getReportCallback(nodeId, chipAttributePaths)


        // The controller is fetched once outside the lambda and reused inside it.
        val deviceController = ChipClient.getDeviceController(context)
        // The subscription uses the device pointer supplied by the connection; the parsed nodeId is used
        // for the cache and the logs.
        ChipClient.withConnectedDevice(context, nodeId) { devicePointer ->
            deviceController.subscribeToPath(
                subscriptionEstablishedCallback(nodeId),
                reSubscriptionAttemptCallback(nodeId),
                reportCallback,
                devicePointer,
                chipAttributePaths,   // Attribute Paths
                emptyList(),          // Event Paths
                minInterval,          // minInterval
                maxInterval,          // maxInterval
                true,
                false,
                MatterConstants.DEFAULT_TIME_OUT
            )
        }
    }

    /**
     * Each path must have exactly three dot-separated parts. The first part becomes the Int
     * endpoint and the next two the Long cluster and attribute ids, so "1.6.0" gives 1, 6, 0. Any
     * other part count throws IllegalStateException through error(), and a non-numeric part throws
     * NumberFormatException.
     */
    private fun getChipAttributePaths(attributePaths: List<String>): List<ChipAttributePath> {
        val chipAttributePaths = attributePaths.map { attributePath ->
            val pathArray = attributePath.split(".")
            if (pathArray.size != 3) {
                error("pathArray !=3, please have a check, pathArray: $pathArray")
            }
            ChipAttributePath.newInstance(
                pathArray[0].toInt(),
                pathArray[1].toLong(),
                pathArray[2].toLong()
            )
        }
        return chipAttributePaths
    }

    /**
     * Builds a callback that only logs the termination cause and the delay before the next
     * attempt, with the node id shown in hex, so 255 logs as ff.
     */
    fun reSubscriptionAttemptCallback(deviceId: Long): ResubscriptionAttemptCallback {
        return ResubscriptionAttemptCallback { terminationCause, nextResubscribeIntervalMsec ->
            val deviceId = deviceId.toString(16)
            MatterSDKLogI(
                "MatterToolPlugin",
                "Matter Subscription re subscriptionAttempt, deviceId: $deviceId, " +
                        "terminationCause:$terminationCause, nextResubscribeIntervalMsec:$nextResubscribeIntervalMsec"
            )

        }
    }

    /**
     * Builds a callback that logs once the subscription is established, formatting the node id in
     * hex like the retry callback.
     */
    fun subscriptionEstablishedCallback(deviceId: Long): SubscriptionEstablishedCallback {
        return SubscriptionEstablishedCallback {
            val deviceId = deviceId.toString(16)
            MatterSDKLogI("MatterToolPlugin", "Matter Subscription to device established, deviceId: $deviceId")
        }
    }
}
