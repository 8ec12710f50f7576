@file:JvmName("CommissionMatterDeviceWithSetupCodeCommandKt")

package com.drasanex.matter_sdk.matter.command

/**
 * A Long or other Number narrows with toInt: 4294967297L becomes 1 and 3.9 becomes 3. A
 * non-numeric String gives null.
 */
fun Any?.asIntOrNull(): Int? {
    return when (this) {
        is Int -> this
        is Long -> this.toInt()
        is Number -> this.toInt()
        is String -> this.toIntOrNull()
        else -> null
    }
}

/**
 * A Double truncates toward zero (3.9 becomes 3). A non-numeric String or any other type gives
 * null.
 */
fun Any?.asLongOrNull(): Long? {
    return when (this) {
        is Long -> this
        is Int -> this.toLong()
        is Number -> this.toLong()
        is String -> this.toLongOrNull()
        else -> null
    }
}
