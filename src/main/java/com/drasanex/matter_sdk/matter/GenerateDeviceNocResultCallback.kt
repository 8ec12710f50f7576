/*
 * Turns the Flutter MethodChannel reply for generateDeviceNOC into one of two Kotlin callbacks.
 * Every outcome is first sent to logToDart. After that, error and notImplemented call onFailure,
 * and success calls onSuccess only for a String-to-ByteArray map.
 */
package com.drasanex.matter_sdk.matter

import io.flutter.plugin.common.MethodChannel

class GenerateDeviceNocResultCallback(
    private val onSuccess: (Map<String, ByteArray>) -> Unit,
    private val onFailure: () -> Unit
) : MethodChannel.Result {

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        MatterToolPlugin.logToDart(
            "MatterToolPlugin, generateDeviceNOC Error: $errorCode, $errorMessage, $errorDetails",
        )
        onFailure()
    }

    override fun notImplemented() {
        MatterToolPlugin.logToDart("MatterToolPlugin, generateDeviceNOC Method not implemented")
        onFailure()
    }

    override fun success(result: Any?) {
        MatterToolPlugin.logToDart("MatterToolPlugin, generateDeviceNOC Result: $result")
        // Accept only a map of String keys to byte array values
        @Suppress("UNCHECKED_CAST")
        when {
            // An empty map passes both all() checks and reaches onSuccess, while null or any other
            // type goes to onFailure. These per-entry checks are what make the erased cast below
            // hold.
            result is Map<*, *> && result.keys.all { it is String } && result.values.all { it is ByteArray } ->
                onSuccess(result as Map<String, ByteArray>)
            else -> onFailure()
        }
    }
}
