/*
 * Gives the BLE-plus-mDNS race its own coroutineScope, so both of the race's async jobs are
 * children of this call. discover returns only after every child has finished or been cancelled.
 */
package com.drasanex.matter_sdk.matter.command

import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import kotlinx.coroutines.coroutineScope

internal class StartDiscoverScope(
    private val disc12: Int,
    private val isShortDiscriminator: Boolean,
    private val command: DiscoverCommissionableNodeCommand,
    private val discriminator: Int,
) {
    suspend fun discover(): CHIPDeviceInfo? {
        return coroutineScope {
            StartDiscoverRace(
                disc12 = disc12,
                isShortDiscriminator = isShortDiscriminator,
                command = command,
                discriminator = discriminator,
            ).discover(this)
        }
    }
}
