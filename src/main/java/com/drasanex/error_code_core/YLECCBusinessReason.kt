package com.drasanex.error_code_core

/**
 * Interface for Business-defined reason codes.
 *
 * Rules:
 *  - code MUST be > 0.
 *  - rawToken is optional.
 */
interface YLECCBusinessReason : YLECCReason {
    /** Default: no raw token. */
    override val rawToken: String
        get() = ""
}
