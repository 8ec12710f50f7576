/*
 * Wraps the BLE-only race in coroutineScope, so its async job is a child of this call and must end
 * before discover returns.
 */
package com.drasanex.matter_sdk.matter.command

import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import kotlinx.coroutines.coroutineScope

internal class StartDiscoverBleOnlyScope(
    private val discriminator: Int,
    private val isShortDiscriminator: Boolean,
) {
    suspend fun discover(): CHIPDeviceInfo? {
        return coroutineScope {
            StartDiscoverBleOnlyRace(discriminator, isShortDiscriminator).discover(this)
        }
    }
}
