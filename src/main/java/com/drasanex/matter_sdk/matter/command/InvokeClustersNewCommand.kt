/*
 * Invokes a named command on a Matter cluster of a connected device and returns its response. The
 * entry method reads IDs and names from the argument map, builds a cluster object for the device
 * pointer and endpoint, converts params through a decoder keyed by the formatted cluster and
 * command IDs, and finds the cluster method by name. Most commands run by reflection and resume
 * the coroutine with the response values as JSON. Two named commands on one formatted cluster ID
 * go straight to the device controller instead and return a map.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import android.util.Log
import chip.clusterinfo.ClusterCommandCallback
import chip.clusterinfo.ClusterInfo
import chip.clusterinfo.CommandResponseInfo
import chip.clusterinfo.DelegatedClusterCallback
import chip.devicecontroller.ChipClusters
import chip.devicecontroller.ClusterInfoMapping
import chip.devicecontroller.InvokeCallback
import chip.devicecontroller.model.InvokeElement
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.command.base.CheckOnlineMatterCommand
import com.drasanex.matter_sdk.matter.command.util.ClusterMethodUtil
import com.drasanex.matter_sdk.matter.generated.MatterCommandParamDecoders
import com.drasanex.matter_sdk.matter.generated.MatterCommandResponseFactory
import com.drasanex.matter_sdk.utils.MapUtils
import com.drasanex.matter_sdk.utils.gson.GsonTools
import matter.tlv.AnonymousTag
import matter.tlv.TlvWriter
import java.lang.reflect.Method
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class InvokeClustersNewCommand(private val context: Context) : CheckOnlineMatterCommand<Any>() {
    /**
     * Built once per command instance; a clusterName missing from it makes invokeCommand throw
     * IllegalStateException.
     */
    private var clusterMap: Map<String, ClusterInfo> = ClusterInfoMapping().clusterMap

    companion object {
        const val DEFAULT_TIME_OUT = 5000
    }

    override suspend fun invokeCommand(arguments: Any?): Any? {
        val paramsMap = arguments as Map<*, *>
        val deviceId = MapUtils.getLongValueFromMap(paramsMap, "deviceId")
        // A direct cast, so endpointId must be an Int; a missing or Long value throws.
        val endpointId = paramsMap["endpointId"] as Int
        val clusterName = paramsMap["clusterName"] as String
        val clusterId = MapUtils.getLongValueFromMap(paramsMap, "clusterId")
        val formattedClusterId = MapUtils.getLongValueFromMap(paramsMap, "formattedClusterId")
        val formattedCommandId = paramsMap["formattedCommandId"] as Int
        val commandName = paramsMap["commandName"] as String
        // Used only in error messages, e.g. 768 gives "300".
        val clusterIdHex = clusterId.toString(16)
        // A safe cast: a missing or non-list entry leaves this null, and the command is then sent
        // with only the callback.
        var commandArguments = paramsMap["params"] as? List<Any>
        val cluster = clusterMap[clusterName] ?: throw IllegalStateException("$clusterIdHex invokeCommand, but can't get ClusterInfo, clusterName: $clusterName, commandName: $commandName")
        val devicePointer = ChipClient.getConnectedDevicePointer(context, deviceId)
        val clusterObj = cluster.createClusterFunction.create(devicePointer, endpointId)
        // Shared key for the decoder table and the response factory, e.g. formatted cluster 6 and
        // command 1 give "6.1".
        val cKey = "$formattedClusterId.$formattedCommandId"
        // Only non-empty params are decoded; a key with params but no decoder throws
        // NullPointerException at the !!.
        if (commandArguments != null && commandArguments.isNotEmpty()) {
            val decoder = MatterCommandParamDecoders.paramDecoders[cKey]!!
            commandArguments = decoder.convert(commandArguments) as List<Any>
        }

        val method = ClusterMethodUtil.getMethodByName(clusterObj!!.javaClass, commandName)
        // Its delegate is set in the private invokeCommand, so the response reaches the suspended
        // coroutine.
        val clusterCommandCallback = MatterCommandResponseFactory.getResponse(cKey)
        return if (formattedClusterId == 0x1312FC05L && (commandName == "getCurrentEffect" || commandName == "getPersistEffectList")) {
            getCurrentEffect(deviceId, endpointId, formattedClusterId, formattedCommandId.toLong())
        } else {
            invokeCommand(clusterIdHex, clusterCommandCallback, commandArguments, method, clusterObj)
        }
    }

    /**
     * Suspends until the delegate set below reports success or failure, and only then returns.
     */
    private suspend fun invokeCommand(clusterIdHex: String, callBack: DelegatedClusterCallback, commandArguments: List<Any>?, method: Method, cluster: ChipClusters.BaseChipCluster): String? = suspendCoroutine { continuation ->
        val commandArgumentList = mutableListOf<Any>()
        // The callback goes first and the decoded params follow in order, matching the argument
        // list the reflected method is called with.
        commandArgumentList.add(callBack)
        commandArguments?.let {
            commandArgumentList.addAll(it)
        }
        // Set before method.invoke, so a callback fired during the call already has a delegate.
        callBack.setCallbackDelegate(object : ClusterCommandCallback {
            override fun onSuccess(responseValues: MutableMap<CommandResponseInfo, Any?>?) {
                Log.i("MatterToolPlugin", "clusterCommandCallback onSuccess: $responseValues")
                if (responseValues == null) {
                    continuation.resumeWith(kotlin.Result.success(null))
                } else {
                    // Only the values are serialized, as a JSON array, so the CommandResponseInfo
                    // keys are dropped.
                    continuation.resumeWith(kotlin.Result.success(GsonTools.gson.toJson(responseValues.values)))
                }
            }

            override fun onFailure(ex: java.lang.Exception?) {
                ex?.printStackTrace()
                Log.e("MatterToolPlugin", "clusterCommandCallback onFailure: $ex")
                // The cause is only logged; the coroutine receives a new exception naming the
                // command and its params.
                continuation.resumeWithException(IllegalStateException("Invoke clusters command failed, deviceId: $clusterIdHex, commandName: ${method.name}, params: $commandArguments"))
            }
        })
        // revokeCommissioning gets an extra trailing DEFAULT_TIME_OUT argument; every other method
        // gets only the callback and params.
        if (method.name == "revokeCommissioning") {
            method.invoke(cluster, *commandArgumentList.toTypedArray(), DEFAULT_TIME_OUT)
        } else {
            method.invoke(cluster, *commandArgumentList.toTypedArray())
        }
    }

    /**
     * Returns the response JSON converted to a map, or null when the response or its JSON is null.
     */
    private suspend fun getCurrentEffect(deviceId: Long, endpoint: Int, formattedClusterId: Long, commandId: Long): Any? {
        val devicePointer = ChipClient.getConnectedDevicePointer(context, deviceId)
        // Empty TLV structure as the command payload
        val tlvWriter = TlvWriter().apply {
            startStructure(AnonymousTag)
            endStructure()
        }
        return suspendCoroutine { continuation ->
            val controller = ChipClient.getDeviceController(context)
            // Both timeout arguments get DEFAULT_TIME_OUT, and the InvokeElement carries the
            // endpoint, formatted cluster ID, command ID and the encoded empty structure.
            controller.invoke(object : InvokeCallback {
                override fun onError(ex: java.lang.Exception?) {
                    ex?.printStackTrace()
                    continuation.resumeWithException(ex!!)
                }

                override fun onResponse(msg: InvokeElement?, successCode: Long) {
                    Log.i("MatterToolPlugin", "onResponse: ${msg?.jsonObject}")
                    val map = msg?.jsonObject?.let { GsonTools.translateObjectToMap(MapUtils.toMap(it)) }
                    continuation.resume(map)
                }
            }, devicePointer, InvokeElement.newInstance(endpoint, formattedClusterId, commandId, tlvWriter.encoded, null), DEFAULT_TIME_OUT, DEFAULT_TIME_OUT)
        }
    }

}
