package com.drasanex.matter_sdk.matter.connect.state

/**
 * Structured error information carried by the bridge state entity.
 *
 * This is the bridge-local representation of a transportable error snapshot.
 * It keeps the preferred structured fields visible on the connect state surface
 * while legacy `errorCode`/`errorMessage` remain supported for compatibility.
 */
data class CommissioningErrorSnapshot(
    val key: String,
    val originId: Int,
    val moduleId: Int,
    val operationId: Int,
    val location: Int,
    val reasonKind: String,
    val reasonCode: Int?,
    val message: String? = null
)
