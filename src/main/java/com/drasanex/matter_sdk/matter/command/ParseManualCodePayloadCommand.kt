/*
 * Parses a typed-in Matter manual pairing code into a map of onboarding payload fields.
 * invokeCommand trims the manualCode argument and hands it to
 * OnboardingPayloadParser.parseManualPairingCode. It then logs the fields with the setup PIN
 * redacted, converts the payload to a map through GsonTools and flags it as carrying a short
 * discriminator. Every failure, including a missing code and the rewrapped parser exceptions, is
 * caught by the outer handler, logged, and returned as null rather than thrown. No device
 * connection is involved, so the online check is switched off.
 */
package com.drasanex.matter_sdk.matter.command

import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface
import com.drasanex.matter_sdk.utils.PrivacyUtils.redactSetupPin
import com.drasanex.matter_sdk.utils.gson.GsonTools
import matter.onboardingpayload.InvalidManualPairingCodeFormatException
import matter.onboardingpayload.OnboardingPayloadException
import matter.onboardingpayload.OnboardingPayloadParser

class ParseManualCodePayloadCommand : MatterCommandInterface<Map<*, *>> {
    companion object {
        private const val TAG = "ParseManualCodePayloadCommand"
    }

    override suspend fun invokeCommand(arguments: Any?): Map<*, *>? {
        // The manual code carries the setup PIN, so only the argument keys are logged
        MatterSDKLogD(TAG, "invokeCommand called with arguments: %s", (arguments as? Map<*, *>)?.keys.toString())
        
        // This try covers the whole body, so the IllegalArgumentExceptions thrown inside it never
        // reach the caller; they end in the catch below, which returns null.
        try {
            val parameter = arguments as Map<*, *>
            val manualCode = parameter["manualCode"] as String?
            
            MatterSDKLogI(TAG, "Parsing manualCode: %s", manualCode?.let { "<redacted>" } ?: "null")
            
            val trimmedPayload = manualCode?.trim()
            // A null argument, an empty string and a whitespace-only string such as "  " all fail
            // here once trimmed.
            if (trimmedPayload.isNullOrEmpty()) {
                throw IllegalArgumentException("manualCode is required")
            }

            val parser = OnboardingPayloadParser()

            // Each parser exception type is logged and rewrapped as IllegalArgumentException, and
            // the last branch catches anything else the parser throws.
            val payload = try {
                parser.parseManualPairingCode(trimmedPayload)
            } catch (e: IllegalArgumentException) {
                MatterSDKLogE(TAG, "手动码格式错误: %s", e.message)
                throw IllegalArgumentException("Invalid manual code format: ${e.message}")
            } catch (e: InvalidManualPairingCodeFormatException) {
                MatterSDKLogE(TAG, "手动码格式错误: %s", e.message)
                throw IllegalArgumentException("Invalid manual code format: ${e.message}")
            } catch (e: OnboardingPayloadException) {
                MatterSDKLogE(TAG, "手动码解析失败(OnboardingPayloadException): %s", e.message)
                throw IllegalArgumentException("Invalid manual code format: ${e.message}")
            } catch (e: Exception) {
                MatterSDKLogE(TAG, "手动码解析系统错误: %s", e.message)
                throw IllegalArgumentException("Manual code parsing failed: ${e.message}")
            }

            MatterSDKLogI(TAG, "手动码解析成功（字段已脱敏） - discriminator: %d, setupPinCode: %s", payload.discriminator, redactSetupPin(payload.setupPinCode))
            MatterSDKLogD(TAG, "手动码解析详细信息:")
            MatterSDKLogD(TAG, "  - 原始输入: %s", "<redacted>")
            MatterSDKLogD(TAG, "  - 版本: %d", payload.version)
            MatterSDKLogD(TAG, "  - 厂商ID: %d", payload.vendorId)
            MatterSDKLogD(TAG, "  - 产品ID: %d", payload.productId)
            MatterSDKLogD(TAG, "  - 配网流程: %d", payload.commissioningFlow)
            MatterSDKLogD(TAG, "  - 鉴别器: %d", payload.discriminator)
            MatterSDKLogD(TAG, "  - 设置PIN码: %s", redactSetupPin(payload.setupPinCode))

            val outputPayload = GsonTools.translateObjectToMutableMap(payload)
            // This is true here and false in the QR parser, because a manual code carries only
            // part of the discriminator.
            outputPayload["hasShortDiscriminator"] = true
            // Only a separate copy is redacted for logging, so the returned map keeps the real
            // setupPinCode.
            val outputPayloadCopy = outputPayload.toMutableMap()
            val pinCode = outputPayloadCopy["setupPinCode"]?.toString()?.toLongOrNull()
            outputPayloadCopy["setupPinCode"] = redactSetupPin(pinCode)
            MatterSDKLogD(TAG, "Translated payload to map(脱敏): %s", outputPayloadCopy.toString())
            // The short value is bits 8 to 11 of the 12-bit discriminator. For 0xABC (2748), ushr
            // 8 gives 0xA, and masking with 0xF keeps 10.
            MatterSDKLogD(
                TAG,
                "手动码解析完成 - fullDiscriminator: %d (0x%03X), shortDiscriminator(高4位): %d (合法范围: full 0-4095, short 0-15)",
                payload.discriminator,
                payload.discriminator,
                (payload.discriminator ushr 8) and 0xF
            )
            return outputPayload
        } catch (e: Exception) {
            MatterSDKLogE(TAG, "Failed to parse manualCode: %s", e.message ?: "unknown error")
            return null
        }
    }

    override fun isNeedCheckDeviceOnline(): Boolean {
        return false
    }
}
