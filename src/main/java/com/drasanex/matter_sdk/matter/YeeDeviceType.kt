/*
 * Maps integer codes to device types, and fromCode returns UNKNOWN for null or any unlisted code,
 * such as 5.
 */
package com.drasanex.matter_sdk.matter

enum class YeeDeviceType(val code: Int) {
    PRO_THREAD(2),
    UNKNOWN(-1);

    companion object {
        fun fromCode(code: Int?): YeeDeviceType {
            return values().firstOrNull { it.code == code } ?: UNKNOWN
        }
    }
}
