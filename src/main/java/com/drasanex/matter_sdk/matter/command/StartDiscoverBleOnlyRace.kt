/*
 * Launches the BLE-only search as an async job on the IO dispatcher in the caller's scope. It
 * publishes that job in the command's shared job references, with no IP job, and then awaits it.
 */
package com.drasanex.matter_sdk.matter.command

import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class StartDiscoverBleOnlyRace(
    private val discriminator: Int,
    private val isShortDiscriminator: Boolean,
) {
    suspend fun discover(scope: kotlinx.coroutines.CoroutineScope): CHIPDeviceInfo? {
        val bleDeferred = scope.async(Dispatchers.IO) {
            StartDiscoverBleOnlyBleJob(discriminator, isShortDiscriminator).discover()
        }
        DiscoverCommissionableNodeCommand.ipJobRef = null
        DiscoverCommissionableNodeCommand.bleJobRef = bleDeferred
        try {
            return bleDeferred.await()
        } finally {
            // The identity check leaves a BLE reference published by a later search untouched,
            // while the IP reference is always cleared.
            if (DiscoverCommissionableNodeCommand.bleJobRef === bleDeferred) {
                DiscoverCommissionableNodeCommand.bleJobRef = null
            }
            DiscoverCommissionableNodeCommand.ipJobRef = null
            bleDeferred.cancel()
        }
    }
}
