/*
 * Logs the start of BLE discovery and runs a new BLE discoverer with the given discriminator,
 * returning its device info or null.
 */
package com.drasanex.matter_sdk.matter.command

import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.discover.DiscoverCommissionableNodesByBle

internal suspend fun startBleDiscover(discriminator: Int, isShortDiscriminator: Boolean): CHIPDeviceInfo? {
    MatterSDKLogD("DiscoverCommissionableNodeCommand", "启动BLE搜索")
    return DiscoverCommissionableNodesByBle().startDiscover(discriminator, isShortDiscriminator)
}
