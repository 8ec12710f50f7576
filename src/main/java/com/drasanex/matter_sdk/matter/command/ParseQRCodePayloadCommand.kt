/*
 * Parses a scanned Matter QR code string into a map of onboarding payload fields with
 * OnboardingPayloadParser.parseQrCode, converts it through GsonTools and marks it as having a full
 * discriminator. Unlike the manual code parser there is no outer catch, so a missing payload or a
 * parse failure reaches the caller as IllegalArgumentException.
 */
package com.drasanex.matter_sdk.matter.command

import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface
import com.drasanex.matter_sdk.utils.PrivacyUtils.redactSetupPin
import com.drasanex.matter_sdk.utils.gson.GsonTools
import matter.onboardingpayload.OnboardingPayloadException
import matter.onboardingpayload.OnboardingPayloadParser
import matter.onboardingpayload.UnrecognizedQrCodeException

class ParseQRCodePayloadCommand : MatterCommandInterface<Map<*, *>> {
    private val TAG = "ParseQRCodePayloadCommand"

    override suspend fun invokeCommand(arguments: Any?): Map<*, *>? {
        val parameter = arguments as Map<*, *>
        // A missing or non-string payload fails here; unlike the map cast above, which throws
        // ClassCastException, this check throws IllegalArgumentException.
        val qrCodePayload = parameter["payload"] as? String ?: throw IllegalArgumentException("payload is required")

        // The QR payload carries the setup PIN, so it is not logged in clear
        MatterSDKLogI(TAG, "开始解析QR码: %s", "<redacted>")

        val trimmedPayload = qrCodePayload.trim()

        val parser = OnboardingPayloadParser()
        
        // Parser errors are rewrapped so that callers see one exception type, carrying the cause's
        // message.
        val payload = try {
            parser.parseQrCode(trimmedPayload)
        } catch (e: UnrecognizedQrCodeException) {
            MatterSDKLogE(TAG, "QR码格式错误: %s", e.message)
            throw IllegalArgumentException("Invalid QR payload format: ${e.message}")
        } catch (e: OnboardingPayloadException) {
            MatterSDKLogE(TAG, "QR码解析失败(OnboardingPayloadException): %s", e.message)
            throw IllegalArgumentException("Invalid QR payload format: ${e.message}")
        } catch (e: Exception) {
            MatterSDKLogE(TAG, "QR码解析系统错误: %s", e.message)
            throw IllegalArgumentException("QR code parsing failed: ${e.message}")
        }
        
        MatterSDKLogI(TAG, "QR码解析成功（字段已脱敏） - discriminator: %d, setupPinCode: %s", payload.discriminator, redactSetupPin(payload.setupPinCode))
        
        val outputPayload = GsonTools.translateObjectToMutableMap(payload)
        // This is false because a QR code encodes the whole 12-bit discriminator.
        outputPayload["hasShortDiscriminator"] = false
        return outputPayload
    }

    override fun isNeedCheckDeviceOnline(): Boolean {
        return false
    }
}
