/*
 * Carries the error code, message and details that DirectCallFlutterErrorMapper.map produces.
 */
package com.drasanex.matter_sdk.matter

data class FlutterErrorEnvelope(
    val code: String,
    val message: String?,
    val details: Any?,
)
