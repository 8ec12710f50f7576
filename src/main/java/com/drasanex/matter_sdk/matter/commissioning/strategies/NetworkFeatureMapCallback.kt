/*
 * Adapts a Network Commissioning feature-map read callback to a suspended coroutine, resuming it
 * with the Long value or the reported error.
 */
package com.drasanex.matter_sdk.matter.commissioning.strategies

import chip.devicecontroller.ChipClusters

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

class NetworkFeatureMapCallback(
    private val cont: CancellableContinuation<Long>
) : ChipClusters.LongAttributeCallback {

    override fun onSuccess(value: Long) {
        // Skipped once cancelled or already resumed, so the continuation is never resumed twice.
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
