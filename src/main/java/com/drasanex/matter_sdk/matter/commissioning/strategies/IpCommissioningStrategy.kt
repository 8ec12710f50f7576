/*
 * Commissions a Matter device reached over IP in two stages. First it opens a PASE session to the
 * given address and waits on the listener's completion signal. When provisionOnIp is set, it then
 * reads the device's PASE info and resolves Wi‑Fi or Thread credentials through the injected
 * request callbacks before calling commissionDevice. Early failures return
 * CommissionResult.Failure with code "105". Credential buffers collected in sensitiveBuffers are
 * passed to cleanupSensitive on every exit, including cancellation, which is rethrown.
 */
package com.drasanex.matter_sdk.matter.commissioning.strategies

import android.content.Context

import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.NetworkCredentials

import com.drasanex.error_code_core.YLECCCommonReason
import com.drasanex.error_code_core.YLECCLocation
import com.drasanex.error_code_core.at
import com.drasanex.matter_sdk.errors.Commissioning
import com.drasanex.matter_sdk.errors.PairingPrelude
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.connect.ConnectConfig
import com.drasanex.matter_sdk.matter.connect.listener.CommissioningListener
import com.drasanex.matter_sdk.matter.connect.state.StateReporter
import com.drasanex.matter_sdk.matter.utils.ChipErrorUtils
import com.drasanex.matter_sdk.matter.utils.redactSetupCode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.awaitCancellation

/**
 * IP 直连配网策略：通过 IP 地址直接建立 PASE 连接。
 */
class IpCommissioningStrategy(
    private val paseCompletionSignal: CommissioningListener.PaseCompletionSignal,
    private val requestThreadOd: suspend (Long, Int, Int) -> ByteArray,
    private val requestWiFiCred: suspend (Long, Int, Int) -> Pair<String, String>
) : CommissioningStrategy {
    companion object {
        private const val TAG = "IpStrategy"
    }

    /**
     * The method never returns success itself: after commissionDevice it suspends until cancelled,
     * so only failures come back as a return value.
     */
    override suspend fun execute(
        context: Context,
        controller: ChipDeviceController,
        params: CommissioningParams,
        sessionId: Long
    ): CommissionResult {
        // Filled by resolveNetworkCredentials with sensitive byte arrays, so each exit path can
        // hand them to cleanupSensitive.
        val sensitiveBuffers = ArrayList<ByteArray>()
        // Declared outside the try so both catch blocks can pass it to cleanup; it stays null
        // until credentials are resolved, or permanently when provisionOnIp is false.
        var networkCredentials: NetworkCredentials? = null
        try {
            // Only the redacted form of the setup PIN reaches the log.
            val redactedCode = params.setupPinCode.toString().redactSetupCode()
            val ipAddr = params.ipAddress
            // A missing address fails before any controller call and is classed as a ParseError
            // under open_pase.
            if (ipAddr == null) {
                val err = PairingPrelude.Ops.open_pase.at(YLECCLocation.Client).known(YLECCCommonReason.ParseError)
                return CommissionResult.Failure(
                    "105",
                    err,
                    "ipAddress is required for IP commissioning"
                )
            }
            MatterSDKLogI(TAG, "Starting two-stage commissioning via IP: $ipAddr with setup code: $redactedCode, provisionOnIp=${params.provisionOnIp}, sid=$sessionId")

            try {
                // The port is always ConnectConfig.DefaultMatterPort; the address is the only
                // per-call network input.
                controller.establishPaseConnection(
                    params.deviceId,
                    ipAddr,
                    ConnectConfig.DefaultMatterPort,
                    params.setupPinCode
                )
            } catch (e: Exception) {
                val msg = "establishPaseConnection by address failed: ${e.message}"
                MatterSDKLogE(TAG, msg, e)
                val err = ChipErrorUtils.buildYlError(
                    PairingPrelude.Ops.open_pase,
                    YLECCLocation.Client,
                    e,
                    YLECCCommonReason.ConnectRefused
                )
                val failure = CommissionResult.Failure("105", err, msg)
                // No credentials exist yet, so null is passed; unlike the later failure paths,
                // pairing is not stopped here.
                TwoStageCommissioningSupport.cleanupSensitive(null, sensitiveBuffers)
                return failure
            }

            StateReporter.report("onPairDevice", 0, sessionId)
            MatterSDKLogI(TAG, "Awaiting PASE completion callback for IP flow... sid=$sessionId")
            // Suspends until the PASE callback fires, because reading PASE info and
            // commissionDevice both need the established session.
            paseCompletionSignal.awaitComplete()

            // With provisionOnIp false, no PASE info is read and commission parameters are built
            // with no network credentials.
            val commissionParameters = if (!params.provisionOnIp) {
                MatterSDKLogI(
                    TAG,
                    "IP flow provisionOnIp=false, continue commissionDevice without network credentials."
                )
                networkCredentials = null
                TwoStageCommissioningSupport.buildCommissionParameters(null)
            } else {
                val info = try {
                    TwoStageCommissioningSupport.readPaseInfo(context, params.deviceId)
                } catch (t: Throwable) {
                    // Cancellation is rethrown rather than turned into a failure, so the outer
                    // CancellationException handler cleans up and propagates it.
                    if (t is CancellationException) {
                        throw t
                    }
                    TwoStageCommissioningSupport.stopDevicePairingSafely(
                        controller,
                        params.deviceId,
                        "read PASE commissioning info failed"
                    )
                    val failure = TwoStageCommissioningSupport.buildMissingPaseInfoFailure(t)
                    TwoStageCommissioningSupport.cleanupSensitive(null, sensitiveBuffers)
                    return failure
                }
                networkCredentials = try {
                    TwoStageCommissioningSupport.resolveNetworkCredentials(
                        info = info,
                        sessionId = sessionId,
                        requestThreadOd = requestThreadOd,
                        requestWiFiCred = requestWiFiCred,
                        sensitiveBytes = sensitiveBuffers
                    )
                } catch (t: Throwable) {
                    // shouldPropagateCredentialThrowable decides which errors escape; escaped ones
                    // reach the outer catches, which do the cleanup there.
                    if (TwoStageCommissioningSupport.shouldPropagateCredentialThrowable(t)) {
                        throw t
                    }
                    // PASE is open at this point, so pairing is stopped before returning, or the
                    // session would be left dangling.
                    TwoStageCommissioningSupport.stopDevicePairingSafely(
                        controller,
                        params.deviceId,
                        "resolve network credentials failed"
                    )
                    // The failure is built from both the read device info and the cause.
                    val failure = TwoStageCommissioningSupport.buildCredentialFailure(info, t)
                    TwoStageCommissioningSupport.cleanupSensitive(null, sensitiveBuffers)
                    return failure
                }
                MatterSDKLogI(
                    TAG,
                    "Calling commissionDevice for IP flow with two-stage credentials. " +
                        "vendorId=${info.vendorId}, productId=${info.productId}, supportsWifi=${info.supportsWifi}, supportsThread=${info.supportsThread}"
                )
                TwoStageCommissioningSupport.buildCommissionParameters(networkCredentials)
            }
            controller.commissionDevice(
                params.deviceId,
                commissionParameters
            )

            MatterSDKLogI(TAG, "Awaiting callbacks... sid=$sessionId")
            // Suspends forever; the result arrives through callbacks, and the caller ends this
            // coroutine by cancelling it, which runs the cleanup branch.
            awaitCancellation()
        } catch (t: CancellationException) {
            // Here networkCredentials may be set, so resolved credentials are cleaned too, not
            // only the buffers.
            TwoStageCommissioningSupport.cleanupSensitive(networkCredentials, sensitiveBuffers)
            throw t
        } catch (t: Throwable) {
            try {
                val msg = "IP two-stage commissioning failed: ${t.message}"
                MatterSDKLogE(TAG, msg, t)
                // PASE may be open by now, so pairing is stopped as on the other failure paths.
                TwoStageCommissioningSupport.stopDevicePairingSafely(controller, params.deviceId, msg)
                // Any unexpected throwable is reported as an InternalCrash under commission_start,
                // whatever stage it came from.
                val err = ChipErrorUtils.buildYlError(
                    Commissioning.Ops.commission_start,
                    YLECCLocation.Client,
                    t,
                    YLECCCommonReason.InternalCrash
                )
                return CommissionResult.Failure(
                    "105",
                    err,
                    msg
                )
            } finally {
                // In a finally block so cleanup still runs if logging, stopping pairing or
                // building the error throws.
                TwoStageCommissioningSupport.cleanupSensitive(networkCredentials, sensitiveBuffers)
            }
        }
    }
}
