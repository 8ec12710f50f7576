package com.drasanex.matter_sdk.matter.commissioning.strategies

/**
 * 通用配网参数
 */
data class CommissioningParams(
    val deviceId: Long,
    val discriminator: Int,
    val setupPinCode: Long,
    val setupCode: String?,
    val ipAddress: String?,
    val hasShortDiscriminator: Boolean,
    val discoverOnce: Boolean,
    val useOnlyOnNetworkDiscovery: Boolean,
    val provisionOnIp: Boolean
)
