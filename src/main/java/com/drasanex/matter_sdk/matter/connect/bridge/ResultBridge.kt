/*
 * Sends MethodChannel replies to Flutter on the main thread. Both methods launch on the plugin
 * scope with Dispatchers.Main.immediate, so a call already on the main thread runs at once and a
 * call from another thread is posted to it. Any exception thrown by the result is caught, logged
 * and forwarded to Dart instead of propagating. error first turns a YLECCError into a map and
 * sends it as a JSON string.
 */
package com.drasanex.matter_sdk.matter.connect.bridge

import com.drasanex.error_code_core.YLECCError
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterToolPlugin
import com.drasanex.matter_sdk.matter.errors.toSnapshot
import com.drasanex.matter_sdk.utils.FormatUtils
import com.drasanex.matter_sdk.utils.gson.GsonTools
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * MethodChannel.Result 统一回调：派发到主线程
 *
 * result.success / result.error 调用失败时记录日志并上报到 Dart 侧。
 */
internal object ResultBridge {

    private const val TAG = "ResultBridge"

    /**
     * 派发错误到主线程；result.error 失败时记录日志
     * @param errorStep flutter 步骤（ConnectStep.xxx）
     */
    fun error(
        result: MethodChannel.Result,
        errorStep: String,
        ylError: YLECCError,
        errorMessage: String,
        errorDetail: Any? = null,
        sessionId: Long = 0
    ) {
        // The numeric state code is sent three ways: raw, as hex, and embedded in the message
        // text, so the Dart side can match on whichever it needs.
        val stateCode = ylError.code()
        val errorCodeHex = FormatUtils.formatHex(stateCode)
        val errorKey = ylError.errorKey
        // 传给 Flutter 的错误码：优先 errorKey，否则使用步骤标识
        val flutterErrorCode = errorKey ?: errorStep
        // Unlike flutterErrorCode, this falls back to the decimal state code rather than the step.
        // With no errorKey, step "onPairDevice" and code 50, the channel error code is
        // "onPairDevice" and the map's errorCode is "50".
        val errorCode = errorKey ?: stateCode.toString()
        val errorMap = mutableMapOf<String, Any?>(
            "errorStep" to errorStep,
            "errorCode" to errorCode,
            "errorCodeHex" to errorCodeHex,
            "errorMessage" to "$errorMessage (code: $stateCode, hex: $errorCodeHex, sid: $sessionId)" ,
            "sid" to sessionId,
            "stateCode" to stateCode,
            "error" to ylError.toSnapshot(errorMessage),
        )
        // Logging happens before dispatch, so the error is recorded even if the main-thread call
        // later fails.
        MatterSDKLogE(TAG, "返回错误: %s, code=%d (%s), sid=%d, message=%s (key=%s)", flutterErrorCode, stateCode, errorCodeHex, sessionId, errorMessage, errorKey)
        MatterToolPlugin.getScope().launch(Dispatchers.Main.immediate) {
            try {
                // The map travels as the JSON-encoded error message, and errorDetail is passed
                // unchanged as the details argument.
                result.error(flutterErrorCode, GsonTools.toJsonString(errorMap), errorDetail)
            } catch (e: Exception) {
                MatterSDKLogE(TAG, "result.error dispatch failed: %s", e.message ?: "unknown")
                e.printStackTrace()
                // A failed reply cannot itself be reported through result, so it is surfaced to
                // Dart through the plugin log instead.
                MatterToolPlugin.logToDart("invokeResultError error: $e")
            }
        }
    }

    /**
     * 派发成功结果到主线程；result.success 失败时记录日志
     */
    fun success(result: MethodChannel.Result, response: Any?) {
        MatterToolPlugin.getScope().launch(Dispatchers.Main.immediate) {
            try {
                // Unlike error, the response is passed through as-is, with no JSON encoding.
                result.success(response)
            } catch (e: Exception) {
                MatterSDKLogE(TAG, "result.success dispatch failed: %s", e.message ?: "unknown")
                e.printStackTrace()
                MatterToolPlugin.logToDart("invokeResultSuccess error, please have a check: $e")
            }
        }
    }
}
