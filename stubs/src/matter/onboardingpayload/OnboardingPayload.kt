// Stand-in for the Matter controller library's matter.onboardingpayload.OnboardingPayload.
package matter.onboardingpayload

/**
 * The fields of a Matter onboarding payload. A manual pairing code carries only the short
 * discriminator: it stands in bits 8-11 of [discriminator].
 */
class OnboardingPayload(
  var version: Int = 0,
  var vendorId: Int = 0,
  var productId: Int = 0,
  var commissioningFlow: Int = 0,
  var discoveryCapabilities: Int = 0,
  var discriminator: Int = 0,
  var setupPinCode: Long = 0,
)

open class OnboardingPayloadException(message: String) : Exception(message)

class UnrecognizedQrCodeException(message: String) : OnboardingPayloadException(message)

class InvalidManualPairingCodeFormatException(message: String) : OnboardingPayloadException(message)
