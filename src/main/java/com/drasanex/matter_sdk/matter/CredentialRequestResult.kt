/*
 * Receives the Dart side's reply to a credential-request notification and only logs it. Errors and
 * a missing handler are logged as warnings and success as info, with any null part printed as
 * "null"; nothing is rethrown.
 */
package com.drasanex.matter_sdk.matter

import io.flutter.plugin.common.MethodChannel

class CredentialRequestResult : MethodChannel.Result {
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        MatterSDKLogW(
            "MatterToolPlugin",
            "credential request callback error. code=%s, message=%s, details=%s",
            errorCode,
            errorMessage ?: "null",
            errorDetails?.toString() ?: "null"
        )
    }

    override fun notImplemented() {
        MatterSDKLogW("MatterToolPlugin", "credential request callback not implemented")
    }

    override fun success(result: Any?) {
        MatterSDKLogI("MatterToolPlugin", "credential request delivered: %s", result?.toString() ?: "null")
    }
}
