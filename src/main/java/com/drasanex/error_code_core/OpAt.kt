package com.drasanex.error_code_core

/**
 * A “step object” that carries the operation and location, and produces YLECCError without repeating them.
 */
class OpAt internal constructor(
    private val op: OperationSpec,
    private val loc: YLECCLocation
) {
    /** Create an error with a common reason. */
    fun known(r: YLECCCommonReason): YLECCError = op.error(loc, r)

    /** Create an error with a business reason. */
    fun business(r: YLECCBusinessReason): YLECCError = op.error(loc, r)

    /** Create an error with a raw token. */
    fun raw(token: String): YLECCError = op.errorRaw(loc, token)
}
