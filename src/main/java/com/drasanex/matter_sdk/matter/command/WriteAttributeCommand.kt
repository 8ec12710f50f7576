/*
 * Writes one attribute value to a Matter device through the CHIP device controller and suspends
 * until the write finishes. invokeCommand reads the device, endpoint, cluster, attribute, JSON
 * value and optional data version from an untyped argument map. It builds a single write request,
 * waits for a connected device pointer from ChipClient and passes the request to the controller's
 * write call. The callback turns onDone into a null result and onError into a thrown exception; a
 * flag lets only the first of them resume the coroutine.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import chip.devicecontroller.WriteAttributesCallback
import chip.devicecontroller.model.AttributeWriteRequest
import chip.devicecontroller.model.ChipAttributePath
import chip.devicecontroller.model.Status
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterConstants
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.command.base.CheckOnlineMatterCommand
import com.drasanex.matter_sdk.utils.MapUtils
import com.drasanex.matter_sdk.utils.NodeIdUtils
import java.util.Optional
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

public class WriteAttributeCommand(
    private val context: Context,
) : CheckOnlineMatterCommand<Void>() {

    /**
     * The endpointId, formattedAttributeId and jsonWriteValue keys must be present with exactly
     * these types, otherwise a cast throws before any connection is attempted.
     */
    override suspend fun invokeCommand(arguments: Any?): Void? {
        val arguments = arguments as Map<String, Any?>
        val deviceId = NodeIdUtils.parseOperationalNodeIdFromMap(arguments, "deviceId") // 设备节点ID

        val targetEndpointId = arguments["endpointId"] as Int // 端点ID
        val targetClusterId = MapUtils.getLongValueFromMap(arguments, "formattedClusterId") // 集群ID
        // The attribute id arrives as an Int and is widened to Long, while the cluster id is read
        // through MapUtils.
        val targetAttributeId = (arguments["formattedAttributeId"] as Int).toLong() // 属性ID
        val jsonWriteValue = arguments["jsonWriteValue"] as String // write value

        // The safe cast means a missing or non-Int version gives null, which selects the request
        // without a data version.
        val dataVersion = arguments["version"] as? Int // dataVersion

        // 发送命令超时时间
        // Both timeouts fall back to 10 000 ms when missing or not an Int.
        val timedRequestTimeoutMs = arguments["timedRequestTimeoutMs"] as? Int ?: MatterConstants.DEFAULT_TIME_OUT // timed request timeout in milliseconds

        // IMTimeoutMs
        val imTimeoutMs =
            (arguments["imTimeoutMs"] as? Int) ?: MatterConstants.DEFAULT_TIME_OUT // IMTimeoutMs in milliseconds

        // The hex form is used only in the fallback error message; for example, node 255 becomes
        // "ff".
        val hexDeviceId = deviceId.toString(16)

        // A single-element list, so each call writes exactly one attribute. With a version, the
        // request carries it as an Optional data version for the device to check.
        val requestList: List<AttributeWriteRequest> =
            listOf(
                if (dataVersion == null) {
                    AttributeWriteRequest.newInstance(
                        targetEndpointId,
                        targetClusterId,
                        targetAttributeId,
                        jsonWriteValue
                    )
                } else {
                    AttributeWriteRequest.newInstance(
                        targetEndpointId,
                        targetClusterId,
                        targetAttributeId,
                        jsonWriteValue,
                        (Optional.of(dataVersion))
                    )
                }
            )

        val deviceController = ChipClient.getDeviceController(context)

        // The connected device's pointer is handed to write, and the value the coroutine resumes
        // with becomes the command's result.
        return ChipClient.withConnectedDevice(context, deviceId) { devicePointer ->
            suspendCoroutine<Void?> { continuation ->
                deviceController.write(object : WriteAttributesCallback {
                    // Guards against resuming the continuation more than once
                    private var hasResumed = false

                    // Logging only: this does not resume, so completion still depends on onDone or
                    // onError.
                    override fun onResponse(attributePath: ChipAttributePath?, status: Status?) {
                        MatterSDKLogI(TAG, "writeAttribute onResponse: $attributePath, status: $status")
                    }

                    override fun onError(attributePath: ChipAttributePath?, error: Exception?) {
                        if (hasResumed) return
                        hasResumed = true
                        error?.printStackTrace()
                        MatterSDKLogI(
                            TAG,
                            "writeAttribute onError: $attributePath, error: ${error?.message}"
                        )
                        // A native command exception is passed through unchanged; a null error is
                        // replaced by an IllegalStateException naming the hex device id and the
                        // path.
                        val commandExceptionOrFallback =
                            preserveNativeCommandExceptionOrFallback(error) {
                                IllegalStateException(
                                    "writeAttribute failed, deviceId: $hexDeviceId, attributePath: $attributePath, error is null"
                                )
                            }
                        continuation.resumeWithException(commandExceptionOrFallback)
                    }

                    // Resumes with null because Void has no instance, and does nothing if onError
                    // already resumed.
                    override fun onDone() {
                        if (hasResumed) return
                        hasResumed = true
                        MatterSDKLogI(TAG, "writeAttribute onDone")
                        continuation.resume(null)
                    }
                }, devicePointer, requestList, timedRequestTimeoutMs, imTimeoutMs)
            }
        }
    }

    companion object {
        private const val TAG = "MatterToolPlugin"
    }
}
