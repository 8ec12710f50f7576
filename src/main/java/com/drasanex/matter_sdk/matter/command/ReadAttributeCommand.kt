/*
 * Reads one attribute from a Matter node and returns the attribute's JSON as a map. invokeCommand
 * pulls the node id, endpoint, cluster and attribute ids and the fabric filter from the argument
 * map, then builds one ChipAttributePath. Inside ChipClient.withConnectedDevice it suspends until
 * readPath's ReportCallback resumes it, with MatterConstants.DEFAULT_TIME_OUT as the timeout.
 * onReport flattens the NodeState through getAttributesFromNodeState and returns the first
 * attribute. A null report, an empty report or onError each fail the coroutine with an exception
 * instead.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import chip.devicecontroller.ReportCallback
import chip.devicecontroller.model.AttributeState
import chip.devicecontroller.model.ChipAttributePath
import chip.devicecontroller.model.ChipEventPath
import chip.devicecontroller.model.NodeState
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterConstants
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.command.base.CheckOnlineMatterCommand
import com.drasanex.matter_sdk.utils.JsonUtils
import com.drasanex.matter_sdk.utils.MapUtils
import com.drasanex.matter_sdk.utils.NodeIdUtils
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 读取 Attribute
 */
class ReadAttributeCommand(private val context: Context) : CheckOnlineMatterCommand<Map<*, *>>() {
    /**
     * Flattens the endpoint, cluster and attribute maps of a report into one list, in map
     * iteration order. A report with no attributes gives an empty list.
     */
    internal fun getAttributesFromNodeState(nodeState: NodeState): List<AttributeState> {
        val attributeStateList = mutableListOf<AttributeState>()
        for ((_, endpointStateValue) in nodeState.endpointStates) {
            for ((_, clusterStateValue) in endpointStateValue.clusterStates) {
                for ((_, attribute) in clusterStateValue.attributeStates) {
                    attributeStateList.add(attribute)
                }
            }
        }
        return attributeStateList
    }
    
    override suspend fun invokeCommand(arguments: Any?): Map<*, *> {
        val callData = arguments as Map<*, *>
        val deviceId = NodeIdUtils.parseOperationalNodeIdFromMap(callData, "deviceId")
        // endpointId must arrive as an Int and filterByFabric as a Boolean. Any other type, or a
        // missing key, throws at these casts before the read starts.
        val endpointId = callData["endpointId"] as Int
        val clusterId = MapUtils.getLongValueFromMap(callData, "formattedClusterId")
        val attributeId = MapUtils.getLongValueFromMap(callData, "formattedAttributeId")
        val filterByFabric = callData["filterByFabric"] as Boolean

        // The path names one endpoint, cluster and attribute. readPath below receives it as the
        // only attribute path, with an empty list of event paths.
        val path = ChipAttributePath.newInstance(endpointId, clusterId, attributeId)
        val deviceController = ChipClient.getDeviceController(context)

        // The read uses the connected-device handle `devicePointer` from this block, not the parsed deviceId.
        return ChipClient.withConnectedDevice(context, deviceId) { devicePointer ->
            suspendCancellableCoroutine<Map<String, Any?>> { continuation ->
                deviceController.readPath(object : ReportCallback {
                    // Only logs. The continuation is resumed by onReport or onError, never here.
                    override fun onDone() {
                        MatterSDKLogI("MatterToolPlugin", "readAttribute onDone")
                    }

                    override fun onError(attributePath: ChipAttributePath?, eventPath: ChipEventPath?, e: Exception) {
                        e.printStackTrace()
                        // The isActive check keeps the continuation from being resumed twice, for
                        // example by an error after a report was already delivered. The coroutine
                        // library rejects a second resume with IllegalStateException.
                        if (continuation.isActive) {
                            continuation.resumeWithException(preserveNativeCommandException(e))
                        }
                    }

                    override fun onReport(nodeState: NodeState?) {
                        if (nodeState == null) {
                            if (continuation.isActive) {
                                continuation.resumeWithException(readAttributeNodeStateNullException(deviceId, path))
                            } else {
                                MatterSDKLogE("MatterToolPlugin", "onReport: continuation context is unActive, nodeState null")
                            }
                            return
                        }
                        MatterSDKLogI("MatterToolPlugin", "onReport result: $nodeState")

                        val attributeStateList = getAttributesFromNodeState(nodeState)
                        if (attributeStateList.isEmpty()) {
                            if (continuation.isActive) {
                                continuation.resumeWithException(readAttributeEmptyAttributeStateException(deviceId, path))
                            } else {
                                MatterSDKLogE("MatterToolPlugin", "onReport: continuation context is unActive, attributeStateList is empty")
                            }
                            return
                        }

                        // Only one path is requested, so the first flattened attribute is taken as
                        // the result and any others are ignored.
                        val attributeState = attributeStateList.first()
                        if (continuation.isActive) {
                            continuation.resume(JsonUtils.parseJsonWithBigIntAsString(attributeState.json.toString()) as Map<String, Any?>)
                        } else {
                            MatterSDKLogE("MatterToolPlugin", "onReport: continuation context is unActive")
                        }
                    }
                }, devicePointer, listOf(path), emptyList(), filterByFabric, MatterConstants.DEFAULT_TIME_OUT)
            }
        }
    }
}
