/*
 * Runs an automatic Matter commissioning attempt: it opens a PASE session with the setup code,
 * waits for the PASE completion signal, then starts commissionDevice. When provisionOnIp is true,
 * it first reads PASE info and resolves Thread or Wi‑Fi credentials through the injected
 * requestThreadOd and requestWiFiCred callbacks. The order of these steps is fixed:
 * commissionDevice is called only after paseCompletionSignal.awaitComplete returns, and
 * credentials are resolved only from PASE info read after that point. Once commissioning starts,
 * the coroutine suspends indefinitely, so the caller ends the attempt by cancelling it. Failures
 * once the PASE session is open also call stopDevicePairingSafely.
 */
package com.drasanex.matter_sdk.matter.commissioning.strategies

import android.content.Context

import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.NetworkCredentials

import com.drasanex.error_code_core.YLECCCommonReason
import com.drasanex.error_code_core.YLECCLocation
import com.drasanex.error_code_core.at
import com.drasanex.matter_sdk.errors.Commissioning
import com.drasanex.matter_sdk.errors.MatterCommissioningKnownReason
import com.drasanex.matter_sdk.errors.PairingPrelude
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.connect.listener.CommissioningListener
import com.drasanex.matter_sdk.matter.connect.state.StateReporter
import com.drasanex.matter_sdk.matter.utils.ChipErrorUtils
import com.drasanex.matter_sdk.matter.utils.redactSetupCode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.awaitCancellation

/**
 * 自动配网策略 (AUTO)
 *
 * ## 流程
 * 1. 校验 [CommissioningParams.setupCode] 非空
 * 2. `controller.establishPaseConnection(deviceId, setupCode, useOnlyOnNetworkDiscovery)`
 * 3. 通过 [CommissioningListener.PaseCompletionSignal] 等待 PASE 完成回调
 * 4. `provisionOnIp` 为 true 时读取 PASE 信息并解析网络凭据
 * 5. `controller.commissionDevice(deviceId, params)`
 * 6. `awaitCancellation` 挂起，直到协程被取消
 */
class AutoCommissioningStrategy(
    private val paseCompletionSignal: CommissioningListener.PaseCompletionSignal,
    private val requestThreadOd: suspend (deviceId: Long, vendorId: Int, productId: Int) -> ByteArray,
    private val requestWiFiCred: suspend (deviceId: Long, vendorId: Int, productId: Int) -> Pair<String, String>
) : CommissioningStrategy {

    companion object {
        /**
         * Log tag for every MatterSDKLogI and MatterSDKLogE call in this strategy.
         */
        private const val TAG = "AutoStrategy"
    }

    /**
     * sessionId goes to StateReporter, the log lines and resolveNetworkCredentials, while
     * params.deviceId is the id passed to every controller call.
     */
    override suspend fun execute(
        context: Context,
        controller: ChipDeviceController,
        params: CommissioningParams,
        sessionId: Long,
    ): CommissionResult {
        val setupCode = params.setupCode
        // A null, empty or whitespace-only code fails at once, before PASE is attempted and before
        // any credential buffer exists, so nothing needs wiping or stopping here.
        if (setupCode.isNullOrBlank()) {
            val err = PairingPrelude.Ops.open_pase
                .at(YLECCLocation.Client)
                .business(MatterCommissioningKnownReason.InvalidSetupPayload)
            return CommissionResult.Failure(
                chipErrorCode = "104",
                ylError = err,
                message = "setupCode is required"
            )
        }

        MatterSDKLogI(
            TAG,
            "Starting two-stage commissioning with setup code " +
                "(discoverOnce=${params.discoverOnce}, " +
                "onNetworkOnly=${params.useOnlyOnNetworkDiscovery}, " +
                "provisionOnIp=${params.provisionOnIp}, " +
                "credentialMode=two_stage), " +
                "code=${setupCode.redactSetupCode()}"
        )

        // resolveNetworkCredentials fills this through sensitiveBytes. Every exit path passes it to
        // cleanupSensitive so that nothing it holds outlives the attempt.
        val credentialReferences = mutableListOf<ByteArray>()
        // Declared outside the try so both catch blocks can wipe it; it stays null when
        // provisionOnIp is false or credential resolution has not finished.
        var networkCredentials: NetworkCredentials? = null

        return try {
            // 1) 先执行 PASE，再等待完成信号。
            try {
                controller.establishPaseConnection(
                    params.deviceId,
                    setupCode,
                    params.useOnlyOnNetworkDiscovery
                )
            } catch (e: Exception) {
                val msg = "establishPaseConnection by setupCode failed: ${e.message}"
                MatterSDKLogE(TAG, msg, e)
                val err = ChipErrorUtils.buildYlError(
                    PairingPrelude.Ops.open_pase, YLECCLocation.Client, throwable = e, defaultCommonReason = YLECCCommonReason.InternalCrash
                )
                // The list is still empty here, since no credentials have been requested yet.
                TwoStageCommissioningSupport.cleanupSensitive(null, credentialReferences)
                return CommissionResult.Failure(
                    chipErrorCode = "104",
                    ylError = err,
                    message = msg
                )
            }

            // Reported only once establishPaseConnection has returned without throwing; the
            // sessionId ties the report to this attempt.
            StateReporter.report("onPairDevice", 0, sessionId)

            // 2) 等待 PASE 真正完成后再进入 commissionDevice。
            MatterSDKLogI(TAG, "Awaiting PASE completion callback for AUTO flow... sid=$sessionId")
            // Commissioning waits here until the listener signals PASE completion; an exception
            // from this wait falls into the generic catch below, which stops pairing and builds a
            // commission_start error.
            paseCompletionSignal.awaitComplete()

            // 3) 按需读取 PASE 信息并解析网络凭据。
            val commissionParams = if (!params.provisionOnIp) {
                MatterSDKLogI(
                    TAG,
                    "AUTO flow provisionOnIp=false, continue commissionDevice " +
                        "without network credentials."
                )
                TwoStageCommissioningSupport.buildCommissionParameters(
                    networkCredentials = null
                )
            } else {
                // getOrElse is inline, so the return inside its lambda leaves execute directly and
                // skips the outer catch blocks, which is why cleanup is done by hand inside the
                // lambda.
                val paseInfo = runCatching {
                    TwoStageCommissioningSupport.readPaseInfo(context, params.deviceId)
                }.getOrElse { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // Cancellation was rethrown just before this, so the outer
                    // CancellationException handler wipes buffers for that case instead of a
                    // Failure being built.
                    TwoStageCommissioningSupport.stopDevicePairingSafely(
                        controller,
                        params.deviceId,
                        "read PASE commissioning info failed"
                    )
                    TwoStageCommissioningSupport.cleanupSensitive(null, credentialReferences)
                    return TwoStageCommissioningSupport.buildMissingPaseInfoFailure(throwable)
                }

                // Assigned to the outer var so a later failure or cancellation can still wipe the
                // resolved credentials; if resolution throws, the var stays null and only
                // credentialReferences is cleaned.
                networkCredentials = runCatching {
                    TwoStageCommissioningSupport.resolveNetworkCredentials(
                        info = paseInfo,
                        sessionId = sessionId,
                        requestThreadOd = requestThreadOd,
                        requestWiFiCred = requestWiFiCred,
                        sensitiveBytes = credentialReferences
                    )
                }.getOrElse { throwable ->
                    if (TwoStageCommissioningSupport.shouldPropagateCredentialThrowable(throwable)) {
                        // A propagated throwable reaches the outer catches: cancellation is
                        // rethrown after cleanup, and anything else becomes a commission_start
                        // Failure with pairing stopped.
                        throw throwable
                    }
                    TwoStageCommissioningSupport.stopDevicePairingSafely(
                        controller,
                        params.deviceId,
                        "resolve network credentials failed"
                    )
                    TwoStageCommissioningSupport.cleanupSensitive(null, credentialReferences)
                    return TwoStageCommissioningSupport.buildCredentialFailure(
                        info = paseInfo,
                        t = throwable
                    )
                }

                MatterSDKLogI(
                    TAG,
                    "Calling commissionDevice for AUTO flow with two-stage credentials. " +
                        "vendorId=${paseInfo.vendorId}, " +
                        "productId=${paseInfo.productId}, " +
                        "supportsWifi=${paseInfo.supportsWifi}, " +
                        "supportsThread=${paseInfo.supportsThread}"
                )

                TwoStageCommissioningSupport.buildCommissionParameters(networkCredentials)
            }

            // 4) 调用 commissionDevice。
            controller.commissionDevice(
                params.deviceId,
                commissionParams
            )

            // 5) 挂起等待回调，直到协程被取消。
            MatterSDKLogI(TAG, "Awaiting callbacks... sid=$sessionId")
            // Never returns normally; results of commissionDevice arrive through callbacks, and
            // this coroutine ends only when it is cancelled.
            awaitCancellation()
        } catch (e: CancellationException) {
            // Placed before the Throwable catch so cancellation is not turned into a Failure; it
            // wipes secrets and rethrows, so the coroutine still finishes as cancelled.
            TwoStageCommissioningSupport.cleanupSensitive(
                networkCredentials,
                credentialReferences
            )
            throw e
        } catch (e: Throwable) {
            val msg = "AUTO two-stage commissioning failed: ${e.message}"
            MatterSDKLogE(TAG, msg, e)
            // PASE may be open by now, so pairing is stopped as on the other failure paths.
            TwoStageCommissioningSupport.stopDevicePairingSafely(controller, params.deviceId, msg)
            val err = ChipErrorUtils.buildYlError(
                Commissioning.Ops.commission_start, YLECCLocation.Client, throwable = e, defaultCommonReason = YLECCCommonReason.InternalCrash
            )
            TwoStageCommissioningSupport.cleanupSensitive(
                networkCredentials,
                credentialReferences
            )
            // Uses the same code "104" as the other Failures built directly in this method, and
            // leaves detail null.
            CommissionResult.Failure(
                chipErrorCode = "104",
                ylError = err,
                message = msg
            )
        }
    }
}
