package com.drasanex.matter_sdk.matter.commissioning.strategies

/**
 * PASE 阶段获取的设备信息。
 *
 * @property vendorId 设备 VendorID。
 * @property productId 设备 ProductID。
 * @property networkFeatureMap NetworkCommissioning.FeatureMap 位掩码。
 */
data class PaseCommissioningInfo(
    val vendorId: Int,
    val productId: Int,
    val networkFeatureMap: Long
) {
    /**
     * Bit 0 is Wi-Fi, bit 1 Thread; for example, 0x03 means both are supported.
     */
    val supportsWifi: Boolean
        get() = (networkFeatureMap and PaseCommissioningInfoReader.FEATURE_WIFI_MASK) != 0L

    val supportsThread: Boolean
        get() = (networkFeatureMap and PaseCommissioningInfoReader.FEATURE_THREAD_MASK) != 0L
}
