/*
 * Reason carrying only a raw token; its code is always UNKNOWN_ID.
 */
package com.drasanex.error_code_core

data class YLECCRawReason(override val rawToken: String) : YLECCReason {
    override val code: Int = UNKNOWN_ID
}
