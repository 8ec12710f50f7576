package com.drasanex.error_code_core

import java.net.URLEncoder
import java.util.regex.Pattern

object YLECCCodec {

    /** Raw tokens kept as-is: letters, digits, '.' and '_', 1..24 chars. */
    private val SAFE_RAW: Pattern = Pattern.compile("^[A-Za-z0-9._]{1,24}$")

    /**
     * Encode raw token.
     *
     * Rules:
     *  - empty -> "~" (sentinel)
     *  - SAFE_RAW -> as-is
     *  - otherwise -> "~" + URL-encoded UTF-8 (spaces as "%20")
     */
    private fun encodeRawToken(raw: String): String {
        if (raw.isEmpty()) return "~"
        // '~' is outside SAFE_RAW, so a literal "~" token is encoded to "~%7E" and cannot collide
        // with the empty sentinel.
        if (SAFE_RAW.matcher(raw).matches()) return raw

        // URLEncoder writes spaces as '+'; a literal '+' is already "%2B", so the swap is
        // unambiguous. E.g. "a b" becomes "~a%20b". It keeps '-', which would split the key, so
        // that becomes "%2D": "-5" gives "~%2D5".
        val encoded = URLEncoder.encode(raw, "UTF-8").replace("+", "%20").replace("-", "%2D")
        return "~$encoded"
    }

    /**
     * Compose ECC error key.
     *
     * Final key format:
     *   <originCode>-<locationValue>-<operationId>-<categoryChar>-<codePayload>
     *
     * Where:
     *   - categoryChar: c=common, b=business, r=raw
     *   - codePayload:
     *       - common: decimal int
     *       - business: decimal int
     *       - raw: token, "~" for empty, or "~"+URL-encoded token
     *
     * @param location must NOT be Unknown(0)
     * @param op OperationSpec (its module supplies the origin)
     * @param reason ErrorReason (common/business/raw)
     * @throws IllegalArgumentException for invalid inputs
     */
    fun composeErrorKey(
        location: YLECCLocation,
        op: OperationSpec,
        reason: YLECCReason
    ): String {
        // Unknown(0) is explicitly disallowed.
        require(location != YLECCLocation.Unknown) { "location must not be Unknown(0)" }

        // Checked again here because any OperationSpec or ModuleSpec implementation can reach
        // this, not only the Impl classes.
        val origin = op.module.origin
        val operationId = op.operationId

        // Origin and operation validation
        require(origin != YLECCOrigin.Unknown) { "origin must not be Unknown(0)" }
        require(operationId > 0) { "operationId must be > 0" }

        val category: String
        val codePayload: String

        when (reason) {
            is YLECCCommonReason -> {
                // With origin code 1, location value 2 and operation 7, Timeout yields
                // "1-2-7-c-1".
                require(reason.code > 0) { "CommonReason.code must be > 0, got: ${reason.code}" }
                category = "c"
                codePayload = reason.code.toString()
            }

            is YLECCBusinessReason -> {
                require(reason.code > 0) { "BusinessReason.code must be > 0, got: ${reason.code}" }
                category = "b"
                codePayload = reason.code.toString()
            }

            is YLECCRawReason -> {
                category = "r"
                // An empty rawToken becomes "~" so the key never ends with '-'
                codePayload = encodeRawToken(reason.rawToken)
            }
        }

        // Final: exactly 5 segments
        return "${origin.code}-${location.value}-${operationId}-${category}-${codePayload}"
    }
}
