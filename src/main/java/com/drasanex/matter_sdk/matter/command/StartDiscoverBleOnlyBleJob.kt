/*
 * Runs one BLE-only search for a commissionable node by passing the stored discriminator and short
 * flag to a new BLE discoverer, and returns its device or null.
 */
package com.drasanex.matter_sdk.matter.command

import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import com.drasanex.matter_sdk.matter.discover.DiscoverCommissionableNodesByBle

internal class StartDiscoverBleOnlyBleJob(
    private val discriminator: Int,
    private val isShortDiscriminator: Boolean,
) {
    suspend fun discover(): CHIPDeviceInfo? {
        return DiscoverCommissionableNodesByBle().startDiscover(discriminator, isShortDiscriminator)
    }
}
