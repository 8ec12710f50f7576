/*
 * Formats numbers as uppercase hex padded to at least two digits, e.g. 10 gives "0x0A" and 300
 * gives "0x12C"; Int -1 prints as "0xFFFFFFFF".
 */
package com.drasanex.matter_sdk.utils

import java.util.Locale

object FormatUtils {
    fun formatHex(value: Int): String {
        return "0x" + String.format(Locale.US, "%02X", value)
    }

    fun formatHexNoPrefix(value: Int): String {
        return String.format(Locale.US, "%02X", value)
    }

    fun formatHex(value: Long): String {
        return "0x" + String.format(Locale.US, "%02X", value)
    }

    fun formatHex(value: Int, prefix: String): String {
        return prefix + String.format(Locale.US, "%02X", value)
    }
}
