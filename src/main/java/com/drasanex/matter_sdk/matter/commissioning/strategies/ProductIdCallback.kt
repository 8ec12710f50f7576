/*
 * Adapts a product ID attribute read callback to a suspended coroutine, resuming it with the Int
 * value or the thrown exception.
 */
package com.drasanex.matter_sdk.matter.commissioning.strategies

import chip.devicecontroller.ChipClusters

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

class ProductIdCallback(
    private val cont: CancellableContinuation<Int>
) : ChipClusters.IntegerAttributeCallback {

    override fun onSuccess(value: Int) {
        // A late callback after cancellation is dropped.
        if (cont.isActive) {
            cont.resume(value)
        }
    }

    override fun onError(ex: Exception) {
        if (cont.isActive) {
            cont.resumeWithException(ex)
        }
    }
}
