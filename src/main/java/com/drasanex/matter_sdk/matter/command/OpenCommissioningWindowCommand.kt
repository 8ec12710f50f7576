/*
 * Opens a commissioning window on an already commissioned node and returns the manual pairing code
 * that another controller can use to join it. invokeCommand reads deviceId, discriminator and
 * timeout from the argument map and gets the device controller. Inside
 * ChipClient.withConnectedDevice it turns the callback-based openPairingWindowWithPINCallback into
 * a suspending call with suspendCoroutine, passing the PIN from
 * SetupPinCodeFactory.generatedSetupPinCode(). onSuccess resumes with the manual code, or with a
 * failure when that code is null, and onError resumes with an IllegalStateException, so the
 * continuation is resumed exactly once on each path.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.OpenCommissioningCallback
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.command.base.CheckOnlineMatterCommand
import com.drasanex.matter_sdk.matter.util.SetupPinCodeFactory
import com.drasanex.matter_sdk.utils.NodeIdUtils
import kotlin.coroutines.suspendCoroutine

/**
 * This command invokes ChipDeviceController to open pairing window for a device with
 * remote device id and returns the manual code of the device being in commissioning state
 * after the call is finished. If pairing window is open, device is in the commissioning state.
 *
 * Parameter:
 * remote device id, discriminator, timeout
 * Return: manual code
 */
class OpenCommissioningWindowCommand(
    private val context: Context
) : CheckOnlineMatterCommand<String>() {
    val TAG = "OpenCommissioningWindowCommand"
    override suspend fun invokeCommand(arguments: Any?): String? {
        // Arguments must be a map, or this cast throws ClassCastException; a missing or non-Int
        // discriminator or timeout makes the casts below throw before any connection is attempted.
        val parameter = arguments as Map<*, *>
        val remoteDeviceId = NodeIdUtils.parseOperationalNodeIdFromMap(parameter, "deviceId")
        val discriminator: Int = parameter["discriminator"] as Int
        val timeout: Int = parameter["timeout"] as Int
        // Passed as the iteration count argument of openPairingWindowWithPINCallback; the value is
        // fixed and never read from the arguments.
        val iterations: Int = 1000
        val deviceController = ChipClient.getDeviceController(context)
        // The string that the suspended callback produces becomes the command's result, and a
        // failure resumed into the continuation is thrown from here to the caller.
        return ChipClient.withConnectedDevice(context, remoteDeviceId) { devicePointer ->
            suspendCoroutine<String> { continuation ->
                deviceController.openPairingWindowWithPINCallback(
                    devicePointer,
                    timeout,
                    iterations.toLong(),
                    discriminator,
                    SetupPinCodeFactory.generatedSetupPinCode(),
                    object : OpenCommissioningCallback {
                        // deviceId is printed in hexadecimal, so 255 appears as "ff"; a success
                        // without a manual code is still turned into a failure, because that code
                        // is what the command returns.
                        public override fun onSuccess(
                            deviceId: Long,
                            manualPairingCode: String?,
                            qrCode: String?
                        ) {
                            // Pairing codes carry the setup PIN, so only their presence is logged
                            MatterSDKLogI(
                                TAG,
                                "openPairingWindowCallback onSuccess param - deviceId: %s, manualPairingCode: %s, qrCode: %s",
                                deviceId.toString(16),
                                manualPairingCode?.let { "<redacted>" } ?: "null",
                                qrCode?.let { "<redacted>" } ?: "null")
                            if (manualPairingCode != null) {
                                manualPairingCode.let {
                                    continuation.resumeWith(Result.success(it))
                                }
                            } else {
                                continuation.resumeWith(
                                    Result.failure(
                                        IllegalStateException(
                                            "${deviceId.toString(16)} openPairingWindowCallback " +
                                                    "manualPairingCode command succeed, but code is null"
                                        )
                                    )
                                )
                            }
                        }

                        // Resuming with a failure ends the suspended call; the numeric status is
                        // only available here and is not put into the exception message.
                        public override fun onError(status: Int, deviceId: Long) {
                            continuation.resumeWith(
                                Result.failure(
                                    IllegalStateException(
                                        "${deviceId.toString(16)} openPairingWindowCallback failed"
                                    )
                                )
                            )
                        }
                    })
            }
        }
    }
}
