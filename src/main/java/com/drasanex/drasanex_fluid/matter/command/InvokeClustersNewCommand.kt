/*
 * Sends one Matter cluster command to a device endpoint or to a group and returns the response as
 * a JSON string. invokeCommand reads the Flutter argument map and builds either a unicast or a
 * group InvokeElement. It then runs inside ChipClient.withConnectedDevice, where suspendCoroutine
 * turns the controller's InvokeCallback into a suspending result. The call completes on the first
 * onResponse or onError.
 */
package com.drasanex.drasanex_fluid.matter.command

import android.content.Context

import chip.devicecontroller.InvokeCallback
import chip.devicecontroller.model.InvokeElement

import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterConstants
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.command.base.CheckOnlineMatterCommand
import com.drasanex.matter_sdk.matter.command.preserveNativeCommandExceptionOrFallback
import com.drasanex.matter_sdk.utils.MapUtils
import com.drasanex.matter_sdk.utils.NodeIdUtils

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class InvokeClustersNewCommand(
    private val context: Context
) : CheckOnlineMatterCommand<String>() {

    override suspend fun invokeCommand(arguments: Any?): String? {
        // These casts are unchecked. A non-map argument, or an endpointId or jsonString that is
        // missing or of another type, throws before any device work starts.
        val map = arguments as Map<*, *>

        val deviceId = NodeIdUtils.parseOperationalNodeIdFromMap(map, "deviceId")
        val endpointId = map["endpointId"] as Int
        val clusterId = MapUtils.getLongValueFromMap(map, "formattedClusterId")
        val commandId = MapUtils.getLongValueFromMap(map, "formattedCommandId")
        val jsonString = map["jsonString"] as String
        // An Int or a Long is accepted here, and a Long is narrowed with toInt, which truncates
        // values outside the Int range. Any other type, including a missing key, yields null.
        val groupId = when (val groupIdValue = map["groupId"]) {
            is Int -> groupIdValue
            is Long -> groupIdValue.toInt()
            else -> null
        }
        // as? means that a missing or non-Int timeout falls back to the default rather than
        // failing.
        val timedRequestTimeoutMs = (map["timedRequestTimeoutMs"] as? Int) ?: MatterConstants.DEFAULT_TIME_OUT
        val imTimeoutMs = (map["imTimeoutMs"] as? Int) ?: MatterConstants.DEFAULT_TIME_OUT

        // A null, zero or negative groupId selects the endpoint form. For example, groupId 5
        // builds a group instance and endpointId is not used.
        val invokeElement = if (groupId == null || groupId <= 0) {
            InvokeElement.newInstance(
                endpointId,
                clusterId,
                commandId,
                null,
                jsonString
            )
        } else {
            InvokeElement.newGroupInstance(
                groupId,
                clusterId,
                commandId,
                null,
                jsonString
            )
        }

        return ChipClient.withConnectedDevice(context, deviceId) { devicePtr ->
            suspendCoroutine { continuation ->
                ChipClient.getDeviceController(context).invoke(object : InvokeCallback {
                    override fun onError(e: Exception?) {
                        e?.printStackTrace()
                        MatterSDKLogE("MatterToolPlugin", "invokeCommand onError: ${e?.message}")
                        val error = preserveNativeCommandExceptionOrFallback(
                            e,
                            {
                                // This fallback exception is only built when the callback supplies
                                // no exception. The deviceId is shown in hex.
                                java.lang.IllegalStateException(
                                    "invokeCommand failed, deviceId: ${deviceId.toString(16)}, clusterId: $clusterId, commandId: $commandId, error is null"
                                )
                            }
                        )
                        continuation.resumeWithException(error)
                    }

                    override fun onResponse(invokeElement: InvokeElement?, successCode: Long) {
                        val response = invokeElement?.jsonString
                        MatterSDKLogI("MatterToolPlugin", "invokeCommand onResponse: $response")
                        // The response is null when no element comes back, so the caller can
                        // receive null even on success.
                        continuation.resume(response)
                    }

                    // This only logs. The continuation has already been resumed by onResponse or
                    // onError, and resuming it a second time would throw.
                    override fun onDone() {
                        MatterSDKLogI("MatterToolPlugin", "invokeCommand onDone")
                    }
                }, devicePtr, invokeElement, timedRequestTimeoutMs, imTimeoutMs)
            }
        }
    }
}
