/*
 * Reads a signed Byte as 0..255, e.g. 0xFF as a byte (-1) gives 255.
 */
package com.drasanex.matter_sdk.utils

internal fun Byte.toUnsignedInt() = this.toInt() and 0xFF
