/*
 * Helpers for a commissioning flow that first reads device info over the PASE session, then
 * resolves network credentials before commissionDevice. resolveNetworkCredentials and
 * buildCredentialFailure both branch on the same PaseCommissioningInfo in the same
 * Thread-then-Wi-Fi order, so a failure code matches the network type that was attempted. Raw
 * Thread dataset bytes go into a caller-owned list that cleanupSensitive later zeroes and empties
 * along with the built credentials. The other functions turn failures into
 * CommissionResult.Failure values, classify throwables, and stop pairing without throwing.
 */
package com.drasanex.matter_sdk.matter.commissioning.strategies

import android.content.Context

import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.CommissionParameters
import chip.devicecontroller.NetworkCredentials

import com.drasanex.error_code_core.YLECCCommonReason
import com.drasanex.error_code_core.YLECCError
import com.drasanex.error_code_core.YLECCLocation
import com.drasanex.error_code_core.at
import com.drasanex.matter_sdk.errors.Commissioning
import com.drasanex.matter_sdk.errors.MatterCommissioningKnownReason
import com.drasanex.matter_sdk.errors.PairingPrelude
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.utils.logToDart
import com.drasanex.matter_sdk.utils.ThreadNetworkUtils

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException

object TwoStageCommissioningSupport {
    private const val TAG = "TwoStageCommissioning"

    suspend fun readPaseInfo(context: Context, deviceId: Long): PaseCommissioningInfo {
        MatterSDKLogI(TAG, "Reading PASE commissioning info before commissionDevice. deviceId=$deviceId")
        return PaseCommissioningInfoReader.read(context, deviceId)
    }

    suspend fun resolveNetworkCredentials(
        info: PaseCommissioningInfo,
        sessionId: Long,
        requestThreadOd: suspend (Long, Int, Int) -> ByteArray,
        requestWiFiCred: suspend (Long, Int, Int) -> Pair<String, String>,
        sensitiveBytes: MutableList<ByteArray>,
    ): NetworkCredentials {
        // Thread is checked first, so a device advertising both features gets Thread credentials;
        // one advertising neither gets an IllegalArgumentException.
        return when {
            info.supportsThread -> {
                MatterSDKLogI(
                    TAG,
                    "Device supports Thread in PASE phase, requesting Thread OD before commissionDevice.",
                )
                logToDart("Requesting Thread OD before commissionDevice")
                // The request receives the session ID plus the vendor and product IDs read in the
                // PASE stage.
                val threadOd = requestThreadOd(sessionId, info.vendorId, info.productId)
                // Tracked so the dataset can be wiped by cleanupSensitive.
                sensitiveBytes.add(threadOd)
                ThreadNetworkUtils.apply {
                    MatterSDKLogI(TAG, "Received Thread OD before commissionDevice:\n${getThreadODInfo(threadOd)}")
                }
                ThreadNetworkUtils.createThreadCredentials(threadOd)
            }

            info.supportsWifi -> {
                MatterSDKLogI(
                    TAG,
                    "Device supports Wi-Fi in PASE phase, requesting Wi-Fi credentials before commissionDevice.",
                )
                logToDart("Requesting WiFi credentials before commissionDevice")
                // The returned Strings are not tracked in sensitiveBytes; only byte arrays are
                // wiped there.
                val wifiCredentials = requestWiFiCred(sessionId, info.vendorId, info.productId)
                NetworkCredentials.forWiFi(
                    NetworkCredentials.WiFiCredentials(wifiCredentials.first, wifiCredentials.second),
                )
            }

            else -> throw IllegalArgumentException(
                "Device does not advertise Wi-Fi or Thread network commissioning feature. " +
                    "featureMap=${info.networkFeatureMap}",
            )
        }
    }

    /**
     * The error code follows the network type from info, not the throwable: Thread 108, Wi-Fi 109,
     * neither 107. The throwable only picks the reason. For example, info supporting Wi-Fi only
     * with a timeout exception yields 109 with InternalCrash.
     */
    fun buildCredentialFailure(info: PaseCommissioningInfo, t: Throwable): CommissionResult.Failure {
        val errorCode: String
        val error: YLECCError
        when {
            info.supportsThread -> {
                errorCode = "108"
                error = if (t is IllegalArgumentException) {
                    PairingPrelude.Ops.provision_thread.at(YLECCLocation.Client)
                        .business(MatterCommissioningKnownReason.ThreadDatasetInvalid)
                } else {
                    PairingPrelude.Ops.provision_thread.at(YLECCLocation.Client)
                        .known(YLECCCommonReason.InternalCrash)
                }
            }

            info.supportsWifi -> {
                errorCode = "109"
                error = if (t is IllegalArgumentException) {
                    PairingPrelude.Ops.send_network_credentials.at(YLECCLocation.Client)
                        .known(YLECCCommonReason.ParseError)
                } else {
                    PairingPrelude.Ops.send_network_credentials.at(YLECCLocation.Client)
                        .known(YLECCCommonReason.InternalCrash)
                }
            }

            else -> {
                // The throwable does not affect this branch; it is the case
                // resolveNetworkCredentials rejects with IllegalArgumentException.
                errorCode = "107"
                error = PairingPrelude.Ops.send_network_credentials.at(YLECCLocation.Client)
                    .business(MatterCommissioningKnownReason.MissingNetworkCredentials)
            }
        }
        return CommissionResult.Failure(
            errorCode,
            error,
            "Failed to resolve network credentials before commissionDevice: ${t.message}",
        )
    }

    /**
     * Code 104 covers any failure from readPaseInfo and is always reported as an internal crash at
     * commission_start.
     */
    fun buildMissingPaseInfoFailure(t: Throwable): CommissionResult.Failure {
        return CommissionResult.Failure(
            "104",
            Commissioning.Ops.commission_start.at(YLECCLocation.Client)
                .known(YLECCCommonReason.InternalCrash),
            "Failed to read PASE commissioning info: ${t.message}",
        )
    }

    /**
     * True only for real cancellation, so callers can rethrow it. TimeoutCancellationException is
     * a subclass of CancellationException, so it is excluded explicitly and gets false like any
     * other throwable.
     */
    fun shouldPropagateCredentialThrowable(t: Throwable): Boolean =
        t is CancellationException && t !is TimeoutCancellationException

    fun stopDevicePairingSafely(
        controller: ChipDeviceController,
        deviceId: Long,
        reason: String,
    ) {
        // Logging and the stop call share one runCatching, so any failure is logged and never
        // reaches the caller.
        runCatching {
            MatterSDKLogI(TAG, "Stopping device pairing before commissionDevice. deviceId=$deviceId, reason=$reason")
            controller.stopDevicePairing(deviceId)
        }.onFailure { throwable ->
            MatterSDKLogE(
                TAG,
                "stopDevicePairing failed while handling $reason: ${throwable.message}",
                throwable,
            )
        }
    }

    fun cleanupSensitive(credentials: NetworkCredentials?, sensitiveBytes: MutableList<ByteArray>) {
        // Each step has its own runCatching so a failure in one does not skip the rest.
        runCatching {
            ThreadNetworkUtils.secureCleanup(credentials)
        }.onFailure { throwable ->
            MatterSDKLogE(TAG, "Failed to cleanup NetworkCredentials: ${throwable.message}", throwable)
        }
        sensitiveBytes.forEach { bytes ->
            runCatching { bytes.fill(0) }
                .onFailure { throwable ->
                    MatterSDKLogE(TAG, "Failed to wipe sensitive bytes: ${throwable.message}", throwable)
                }
        }
        // Emptying the list means a repeated call has no arrays left to wipe.
        sensitiveBytes.clear()
    }

    fun buildCommissionParameters(networkCredentials: NetworkCredentials?): CommissionParameters =
        CommissionParameters.Builder().apply {
            // Null credentials leave the builder without network credentials set.
            networkCredentials?.let { setNetworkCredentials(it) }
        }.build()
}
