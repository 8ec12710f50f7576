package com.drasanex.matter_sdk.utils

fun Long?.redactSetupPin(): String = PrivacyUtils.redactSetupPin(this)

fun Int?.redactSetupPin(): String = this?.toLong().redactSetupPin()

/**
 * Non-numeric or space-padded strings parse to null and give "null".
 */
fun String?.redactSetupPin(): String = this?.toLongOrNull().redactSetupPin()
