/*
 * Masks setup codes for logs and forwards log text to MatterToolPlugin.logToDart.
 */
package com.drasanex.matter_sdk.matter.utils

import com.drasanex.matter_sdk.matter.MatterToolPlugin

/**
 * For example, "12345678" becomes "123****678", and any code of six or fewer characters becomes
 * "***".
 */
fun String.redactSetupCode(): String =
    if (this.length <= 6) "***" else "${this.take(3)}****${this.takeLast(3)}"

fun logToDart(log: String) = MatterToolPlugin.logToDart(log)
