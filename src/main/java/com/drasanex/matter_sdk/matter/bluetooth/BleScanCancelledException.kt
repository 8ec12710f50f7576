/*
 * Cancellation exception that carries a BleScanCancelReason; the cause goes through initCause
 * because CancellationException accepts only a message.
 */
package com.drasanex.matter_sdk.matter.bluetooth

import java.util.concurrent.CancellationException

/** BLE 扫描被取消时的异常类型，附带取消原因。 */
internal class BleScanCancelledException(
    val reason: BleScanCancelReason,
    message: String,
    cause: Throwable? = null,
) : CancellationException(message) {
    init {
        cause?.let { initCause(it) }
    }
}
