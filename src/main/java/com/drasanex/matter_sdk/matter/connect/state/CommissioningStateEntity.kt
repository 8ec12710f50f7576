package com.drasanex.matter_sdk.matter.connect.state

/**
 * Connect state entity published by the connect bridge.
 *
 * `error` is the preferred structured error carrier for downstream consumers.
 * `errorCode` and `errorMessage` remain as legacy compatibility fields while
 * structured consumers are enabled.
 */
data class CommissioningStateEntity(
    val state: String,
    val legacyErrorCode: Int,
    val sessionId: Long,
    val error: CommissioningErrorSnapshot? = null,
    val errorMessage: String? = null,
    val discoveredIps: List<String>? = null
) {
    @Deprecated(
        message = "Legacy only and scheduled for removal soon. Do not use in new code; use `error?.key` or structured DrasanexException instead."
    )
    /**
     * Read-only alias of legacyErrorCode; both always hold the same value, so removing this getter
     * leaves the stored data unchanged.
     */
    val errorCode: Int
        get() = legacyErrorCode
}
