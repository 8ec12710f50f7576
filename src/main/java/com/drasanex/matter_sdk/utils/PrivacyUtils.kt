package com.drasanex.matter_sdk.utils

object PrivacyUtils {

    /**
     * Redact Matter QR setup pin for logging.
     *
     * Output: "***" prefix + last 3 digits (right-most), padded to 3 digits.
     * Examples:
     *  - 12345678 -> ***678
     *  - 3207     -> ***207
     */
    @JvmStatic
    fun redactSetupPin(pin: Long?): String {
        // A null pin logs as the literal text "null", with no mask.
        if (pin == null) return "null"
        // Only the last three digits survive: 5 gives ***005.
        return "***" + (pin % 1000L).toString().padStart(3, '0')
    }
}

fun Long?.redactSetupPin(): String = PrivacyUtils.redactSetupPin(this)

fun Int?.redactSetupPin(): String = this?.toLong().redactSetupPin()

/**
 * Non-numeric or space-padded strings parse to null and give "null".
 */
fun String?.redactSetupPin(): String = this?.toLongOrNull().redactSetupPin()
