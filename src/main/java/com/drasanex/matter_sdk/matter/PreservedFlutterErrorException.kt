/*
 * Wraps a Dart error's code, message and details in an exception whose message falls back to the
 * code, and toEnvelope rebuilds all three unchanged.
 */
package com.drasanex.matter_sdk.matter

class PreservedFlutterErrorException(
    val flutterErrorCode: String,
    val flutterErrorMessage: String?,
    val flutterErrorDetails: Any?,
) : RuntimeException(flutterErrorMessage ?: flutterErrorCode) {

    fun toEnvelope(): FlutterErrorEnvelope {
        return FlutterErrorEnvelope(
            flutterErrorCode,
            flutterErrorMessage,
            flutterErrorDetails,
        )
    }
}
