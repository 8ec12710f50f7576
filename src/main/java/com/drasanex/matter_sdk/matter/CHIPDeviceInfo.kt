/*
 * Holds the identifiers of a device to be commissioned. Building one from an onboarding payload
 * fills only vendor id, product id and discriminator, and leaves ipAddress, yeeProtocolVersion and
 * yeeDeviceTypeCode null.
 */
package com.drasanex.matter_sdk.matter

import matter.onboardingpayload.OnboardingPayload

/**
 * yeeDeviceType is recomputed on every read by passing yeeDeviceTypeCode, which may be null, to
 * YeeDeviceType.fromCode.
 */
data class CHIPDeviceInfo(
  val vendorId: Int = 0,
  val productId: Int = 0,
  val discriminator: Int = 0,
  val ipAddress: String? = null,
  val yeeProtocolVersion: Int? = null,
  val yeeDeviceTypeCode: Int? = null
) {

  /**
   * Get type-safe YeeDeviceType enum from the numeric code.
   */
  val yeeDeviceType: YeeDeviceType
    get() = YeeDeviceType.fromCode(yeeDeviceTypeCode)

  companion object {

    fun fromOnboardingPayload(setupPayload: OnboardingPayload): CHIPDeviceInfo {
      return CHIPDeviceInfo(
        vendorId = setupPayload.vendorId,
        productId = setupPayload.productId,
        discriminator = setupPayload.discriminator
      )
    }

    @Deprecated("Use fromOnboardingPayload instead")
    fun fromSetupPayload(setupPayload: OnboardingPayload): CHIPDeviceInfo {
      return fromOnboardingPayload(setupPayload)
    }
  }
}
