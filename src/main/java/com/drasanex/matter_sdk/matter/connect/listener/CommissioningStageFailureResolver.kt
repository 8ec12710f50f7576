/*
 * Turns a failed commissioning stage into a YLECCError plus a debug message. A zero code yields
 * null. Otherwise StageOpRouter maps the stage to an operation. If that operation is CASE
 * establish and the stage is FindOperational, an mDNS summary from FindOperationalDiagnostics is
 * appended to the message, and for code 50 its outcome selects a business reason. All other cases
 * carry the raw code.
 */
package com.drasanex.matter_sdk.matter.connect.listener

import com.drasanex.error_code_core.YLECCError
import com.drasanex.error_code_core.YLECCLocation
import com.drasanex.error_code_core.at
import com.drasanex.matter_sdk.errors.MatterCommissioningKnownReason
import com.drasanex.matter_sdk.errors.Security
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.commissioning.StageClassifier
import com.drasanex.matter_sdk.matter.errors.FindOperationalDiagnostics
import com.drasanex.matter_sdk.matter.errors.StageOpRouter
import com.drasanex.matter_sdk.utils.FormatUtils

/**
 * Commissioning 阶段失败统一解析
 *
 * 将阶段失败统一解析为 [YLECCError] 和调试消息。
 * CASE 建立的 FindOperational 阶段失败时通过 [FindOperationalDiagnostics] 区分不同 mDNS 失败类型。
 */
internal object CommissioningStageFailureResolver {

    private const val TAG = "CommissioningStageFailureResolver"
    /** 错误码 0 表示无错误 */
    private const val STATUS_PAIRING_SUCCESS = 0L

    fun resolve(stage: String, errorCode: Long, nodeId: Long, sessionId: Long): CommissioningStageFailureResolution? {
        // Null tells the caller there is nothing to report, so no error is built.
        if (errorCode == STATUS_PAIRING_SUCCESS) return null

        val errorStage = StageOpRouter.detect(stage)
        val isFindOperationalFailure = errorStage == Security.Ops.case_establish &&
                StageClassifier.isFindOperationalStage(stage)
        // Only code 50 on a FindOperational failure is classified; every other code skips
        // diagnostics and uses the raw path.
        val diagnosis = if (isFindOperationalFailure && errorCode == 50L) {
            FindOperationalDiagnostics.classify(nodeId, sessionId)
        } else {
            null
        }

        // The summary is added for any FindOperational failure, not just code 50, and "none" is
        // written when no summary exists.
        val diag = if (isFindOperationalFailure) FindOperationalDiagnostics.debugSummary(nodeId, sessionId) else null
        var message = "Commissioning stage '$stage' failed with code: $errorCode (${FormatUtils.formatHex(errorCode)})"
        if (isFindOperationalFailure) {
            if (diag != null) {
                message += " | mdnsDiag=$diag"
            } else {
                message += " | mdnsDiag=none"
            }
        }

        // Browse timeout and resolve failure both map to a discovery failure. A resolved address
        // means mDNS worked, so the fault is attributed to the CASE connection.
        val ylError = if (isFindOperationalFailure && errorCode == 50L) {
            when (diagnosis) {
                FindOperationalDiagnostics.Outcome.MdnsBrowseTimeout,
                FindOperationalDiagnostics.Outcome.MdnsResolveFailed -> {
                    MatterSDKLogI(TAG, "FindOperational classified as mDNS discovery failure (nodeId=$nodeId)")
                    errorStage.at(YLECCLocation.Device).business(MatterCommissioningKnownReason.OperationalDiscoveryFailed)
                }
                FindOperationalDiagnostics.Outcome.MdnsResolved -> {
                    MatterSDKLogI(TAG, "FindOperational classified as CASE connect failure after mDNS success (nodeId=$nodeId)")
                    errorStage.at(YLECCLocation.Device).business(MatterCommissioningKnownReason.CaseConnectFailedAfterDiscovery)
                }
                FindOperationalDiagnostics.Outcome.Unknown,
                null -> {
                    // An unclassifiable outcome falls back to the same raw-code error used for
                    // every other failure.
                    errorStage.at(YLECCLocation.Device).raw(errorCode.toInt().toString())
                }
            }
        } else {
            // The code is narrowed with toInt before stringifying, so 50 becomes "50", and values
            // beyond Int range are truncated to their low 32 bits.
            errorStage.at(YLECCLocation.Device).raw(errorCode.toInt().toString())
        }
        return CommissioningStageFailureResolution(ylError, message)
    }
}
