/*
 * Outcome of a commissioning strategy: Success carries the device id, and Failure carries a code,
 * a structured error, a message and optional detail.
 */
package com.drasanex.matter_sdk.matter.commissioning.strategies

import com.drasanex.error_code_core.YLECCError

sealed class CommissionResult {
    data class Success(val deviceId: Long) : CommissionResult()
    data class Failure(
        val chipErrorCode: String,
        val ylError: YLECCError,
        val message: String,
        val detail: String? = null
    ) : CommissionResult()
}
