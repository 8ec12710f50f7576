/*
 * Helpers that choose or build the exception a command reports. The first returns the native
 * exception as is. The second uses the given exception and calls the fallback lambda only when it
 * is null. The last two build IllegalStateExceptions for a failed readAttribute report and print
 * the device ID in hex, so 255 appears as "ff".
 */
package com.drasanex.matter_sdk.matter.command

import chip.devicecontroller.model.ChipAttributePath

internal fun preserveNativeCommandException(exception: Exception): Exception = exception

internal fun preserveNativeCommandExceptionOrFallback(
    exception: Exception?,
    fallback: () -> IllegalStateException
): Exception {
    return exception ?: fallback()
}

internal fun readAttributeEmptyAttributeStateException(
    deviceId: Long,
    attributePath: ChipAttributePath?
): IllegalStateException {
    return IllegalStateException(
        "readAttribute onReport error , DeviceId: ${deviceId.toString(16)}, " +
            " attributePath: $attributePath, error message: attributeStateList is empty!"
    )
}

internal fun readAttributeNodeStateNullException(
    deviceId: Long,
    attributePath: ChipAttributePath?
): IllegalStateException {
    return IllegalStateException(
        "readAttribute onReport error , DeviceId: ${deviceId.toString(16)}, " +
            " attributePath: $attributePath, error message: node state is null"
    )
}
