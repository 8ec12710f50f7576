/*
 * Logs the start of mDNS discovery and runs a new mDNS discoverer built from the command's
 * context, returning its device info or null.
 */
package com.drasanex.matter_sdk.matter.command

import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.discover.DiscoverCommissionableNodesByMdns

internal suspend fun startMdnsDiscover(command: DiscoverCommissionableNodeCommand, discriminator: Int, isShortDiscriminator: Boolean): CHIPDeviceInfo? {
    MatterSDKLogD("DiscoverCommissionableNodeCommand", "启动mDNS搜索")
    return DiscoverCommissionableNodesByMdns(command.context).startDiscover(discriminator, isShortDiscriminator, 10000L)
}
