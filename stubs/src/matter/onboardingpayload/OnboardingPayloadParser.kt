// Stand-in for the Matter controller library's matter.onboardingpayload.OnboardingPayloadParser.
package matter.onboardingpayload

/**
 * Decodes the Matter onboarding payloads: the "MT:" QR code (base-38 text of packed bit fields)
 * and the 11- or 21-digit manual pairing code with its Verhoeff check digit.
 */
class OnboardingPayloadParser {

  fun parseQrCode(qrCode: String): OnboardingPayload {
    if (!qrCode.startsWith(QR_PREFIX)) throw UnrecognizedQrCodeException("QR code must start with $QR_PREFIX")
    val bytes = base38Decode(qrCode.substring(QR_PREFIX.length).substringBefore('*'))
    // Bytes after the first 11 are ignored here, whereas the Matter library parses them as
    // optional TLV data.
    if (bytes.size < QR_PAYLOAD_BYTES) throw UnrecognizedQrCodeException("QR payload is too short")
    var bit = 0
    fun take(count: Int): Long {
      var value = 0L
      for (i in 0 until count) {
        val b = bit + i
        if ((bytes[b / 8].toInt() shr (b % 8)) and 1 == 1) value = value or (1L shl i)
      }
      bit += count
      return value
    }
    val payload = OnboardingPayload(
      version = take(3).toInt(),
      vendorId = take(16).toInt(),
      productId = take(16).toInt(),
      commissioningFlow = take(2).toInt(),
      discoveryCapabilities = take(8).toInt(),
      discriminator = take(12).toInt(),
      setupPinCode = take(27),
    )
    if (take(4) != 0L) throw OnboardingPayloadException("QR padding bits are not zero")
    if (payload.version != 0) throw OnboardingPayloadException("unsupported payload version ${payload.version}")
    if (payload.commissioningFlow == 3) throw OnboardingPayloadException("reserved commissioning flow")
    checkPasscode(payload.setupPinCode)
    return payload
  }

  fun parseManualPairingCode(manualCode: String): OnboardingPayload {
    val digits = manualCode.replace("-", "").replace(" ", "")
    if (!digits.all { it in '0'..'9' } || (digits.length != 11 && digits.length != 21)) {
      throw InvalidManualPairingCodeFormatException("manual code must be 11 or 21 digits")
    }
    if (verhoeffCheck(digits) != 0) throw InvalidManualPairingCodeFormatException("check digit mismatch")
    val first = digits[0] - '0'
    if (first > 7) throw InvalidManualPairingCodeFormatException("reserved first digit")
    val vidPidPresent = (first shr 2) and 1 == 1
    if (vidPidPresent != (digits.length == 21)) {
      throw InvalidManualPairingCodeFormatException("length does not match the vendor/product flag")
    }
    val chunk2 = digits.substring(1, 6).toInt()
    val chunk3 = digits.substring(6, 10).toInt()
    if (chunk2 > 0xFFFF || chunk3 > 0x1FFF) throw InvalidManualPairingCodeFormatException("chunk out of range")
    val shortDiscriminator = ((first and 0x3) shl 2) or (chunk2 shr 14)
    val payload = OnboardingPayload(
      commissioningFlow = if (vidPidPresent) FLOW_CUSTOM else FLOW_STANDARD,
      discriminator = shortDiscriminator shl 8,
      setupPinCode = ((chunk3.toLong()) shl 14) or (chunk2 and 0x3FFF).toLong(),
    )
    if (vidPidPresent) {
      payload.vendorId = digits.substring(10, 15).toInt()
      payload.productId = digits.substring(15, 20).toInt()
      if (payload.vendorId > 0xFFFF || payload.productId > 0xFFFF) {
        throw InvalidManualPairingCodeFormatException("vendor or product id out of range")
      }
    }
    checkPasscode(payload.setupPinCode)
    return payload
  }

  /** The 11-digit manual code for a 12-bit discriminator (its top 4 bits go in) and a passcode. */
  fun manualPairingCode(discriminator: Int, passcode: Long): String {
    checkPasscode(passcode)
    val shortDiscriminator = (discriminator shr 8) and 0xF
    val code = (shortDiscriminator shr 2).toString() +
      "%05d".format((((shortDiscriminator and 0x3) shl 14) or (passcode and 0x3FFF).toInt())) +
      "%04d".format(passcode shr 14)
    return code + VERHOEFF_INVERSE[verhoeffCheck(code + "0")]
  }

  private fun checkPasscode(passcode: Long) {
    if (passcode !in 1..99_999_998 || passcode in INVALID_PASSCODES) {
      throw OnboardingPayloadException("invalid setup passcode")
    }
  }

  private fun base38Decode(text: String): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    var at = 0
    while (at < text.length) {
      val chars = minOf(5, text.length - at)
      val byteCount = when (chars) { 5 -> 3; 4 -> 2; 2 -> 1; else -> throw UnrecognizedQrCodeException("bad base-38 length") }
      var value = 0L
      for (i in chars - 1 downTo 0) {
        val digit = BASE38.indexOf(text[at + i])
        if (digit < 0) throw UnrecognizedQrCodeException("invalid character '${text[at + i]}'")
        value = value * 38 + digit
      }
      if (value >= 1L shl (8 * byteCount)) throw UnrecognizedQrCodeException("base-38 chunk out of range")
      for (i in 0 until byteCount) out.write(((value shr (8 * i)) and 0xFF).toInt())
      at += chars
    }
    return out.toByteArray()
  }

  /** Verhoeff over all digits; 0 when the last digit is a correct check digit. */
  private fun verhoeffCheck(digits: String): Int {
    var check = 0
    digits.reversed().forEachIndexed { i, ch -> check = VERHOEFF_D[check][VERHOEFF_P[i % 8][ch - '0']] }
    return check
  }

  private companion object {
    const val QR_PREFIX = "MT:"
    const val QR_PAYLOAD_BYTES = 11
    const val FLOW_STANDARD = 0
    const val FLOW_CUSTOM = 2
    const val BASE38 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-."
    val INVALID_PASSCODES = (0..9).map { it * 11_111_111L }.toSet() + setOf(12_345_678L, 87_654_321L)

    /** Multiplication in the dihedral group D5. */
    val VERHOEFF_D = Array(10) { i ->
      IntArray(10) { j ->
        when {
          i < 5 && j < 5 -> (i + j) % 5
          i < 5 -> 5 + (i + j) % 5
          j < 5 -> 5 + (i - j + 5) % 5
          else -> (i - j + 5) % 5
        }
      }
    }
    val VERHOEFF_P = Array(8) { IntArray(10) }.also { p ->
      val first = intArrayOf(1, 5, 7, 6, 2, 8, 3, 0, 9, 4)
      for (j in 0..9) p[0][j] = j
      for (i in 1..7) for (j in 0..9) p[i][j] = p[i - 1][first[j]]
    }
    val VERHOEFF_INVERSE = intArrayOf(0, 4, 3, 2, 1, 5, 6, 7, 8, 9)
  }
}
