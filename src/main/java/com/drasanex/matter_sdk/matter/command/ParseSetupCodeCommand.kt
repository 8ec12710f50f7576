/*
 * Turns a Matter onboarding code string into a map of its payload fields. invokeCommand trims the
 * code and tries OnboardingPayloadParser.parseQrCode first. If that throws anything, it tries
 * parseManualPairingCode. The first attempt that yields both a discriminator and a PIN is returned
 * as a Gson-built map tagged with hasShortDiscriminator. If both attempts fail, one
 * IllegalArgumentException is thrown, so the parser's own exceptions never reach the caller. Each
 * log line shows the PIN only through redactSetupPin, while the returned map keeps the real value.
 */
package com.drasanex.matter_sdk.matter.command

import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface
import com.drasanex.matter_sdk.utils.PrivacyUtils.redactSetupPin
import com.drasanex.matter_sdk.utils.gson.GsonTools
import matter.onboardingpayload.InvalidManualPairingCodeFormatException
import matter.onboardingpayload.OnboardingPayloadException
import matter.onboardingpayload.OnboardingPayloadParser
import matter.onboardingpayload.UnrecognizedQrCodeException

/**
 * ParseSetupCode 命令实现
 * 解析设备激活码
 */
class ParseSetupCodeCommand : MatterCommandInterface<Map<*, *>> {
    private val TAG = "ParseSetupCodeCommand"

    override suspend fun invokeCommand(arguments: Any?): Map<*, *> {
        // The cast throws ClassCastException if arguments is not a map, before any parsing. A
        // setupCode key missing from the map yields null and is rejected by the check below.
        val argumentsMap = arguments as Map<*, *>
        val setupCode = argumentsMap["setupCode"] as String?
        
        // 激活码包含配网PIN，日志中不输出原文
        MatterSDKLogI(TAG, "开始解析setupCode: %s", if (setupCode == null) "null" else "***")
        
        // Only null and "" are rejected here. A whitespace-only code passes, trims to an empty
        // string and ends in the final IllegalArgumentException once both parsers have failed.
        if (setupCode.isNullOrEmpty()) {
            throw IllegalArgumentException("Setup code cannot be null or empty")
        }
        
        val trimmedCode = setupCode.trim()
        val parser = OnboardingPayloadParser()
        
        // 先尝试QR码，再尝试手动码
        try {
            MatterSDKLogD(TAG, "尝试解析为QR码")
            val onboardingPayload = parser.parseQrCode(trimmedCode)
            val discriminator = onboardingPayload.discriminator
            val setupPinCode = onboardingPayload.setupPinCode
            
            MatterSDKLogI(TAG, "QR码解析成功（字段已脱敏） - discriminator: %d, setupPinCode: %s", 
                discriminator, redactSetupPin(setupPinCode))
            
            val dataMap = GsonTools.translateObjectToMutableMap(onboardingPayload)
            
            // 验证必要参数
            val discriminatorValue = dataMap["discriminator"]
            val setUpPINCodeValue = getPinFromMap(dataMap)
            
            // If either field is absent, the throw below is caught by the generic Exception
            // handler. A QR payload missing fields therefore still falls through to the
            // manual-code attempt.
            if (discriminatorValue != null && setUpPINCodeValue != null) {
                // 添加QR码特有字段
                dataMap["hasShortDiscriminator"] = false
                
                // 脱敏日志：不输出真实的setupPinCode
                val redactedLog = dataMap.toMutableMap()
                val pinCode = redactedLog["setupPinCode"]?.toString()?.toLongOrNull()
                redactedLog["setupPinCode"] = redactSetupPin(pinCode)
                MatterSDKLogI(TAG, "QR码转换为Map结果(脱敏): %s", redactedLog.toString())
                
                return dataMap
            } else {
                throw IllegalArgumentException("QR payload missing required fields")
            }
        } catch (e: UnrecognizedQrCodeException) {
            MatterSDKLogW(TAG, "QR码格式错误，继续尝试手动码解析: %s", e.message)
        } catch (e: OnboardingPayloadException) {
            MatterSDKLogW(TAG, "QR码解析失败（OnboardingPayloadException），继续尝试手动码: %s", e.message)
        } catch (e: Exception) {
            MatterSDKLogW(TAG, "QR码解析系统错误，继续尝试手动码: %s", e.message)
        }
        
        // 尝试解析为手动输入码
        try {
            MatterSDKLogD(TAG, "尝试解析为手动输入码")
            val onboardingPayload = parser.parseManualPairingCode(trimmedCode)
            val discriminator = onboardingPayload.discriminator
            val setupPinCode = onboardingPayload.setupPinCode
            
            MatterSDKLogI(TAG, "手动码解析成功（字段已脱敏） - discriminator: %d, setupPinCode: %s", 
                discriminator, redactSetupPin(setupPinCode))
            
            val dataMap = GsonTools.translateObjectToMutableMap(onboardingPayload)
            
            // 验证必要参数
            val discriminatorValue = dataMap["discriminator"]
            val setUpPINCodeValue = getPinFromMap(dataMap)
            
            if (discriminatorValue != null && setUpPINCodeValue != null) {
                // 添加手动码特有字段
                dataMap["hasShortDiscriminator"] = true
                
                // 脱敏日志：不输出真实的setupPinCode
                val redactedLog = dataMap.toMutableMap()
                val pinCode = redactedLog["setupPinCode"]?.toString()?.toLongOrNull()
                redactedLog["setupPinCode"] = redactSetupPin(pinCode)
                MatterSDKLogI(TAG, "手动码转换为Map结果(脱敏): %s", redactedLog.toString())
                
                return dataMap
            } else {
                // Caught by the Exception handler just below, so this message is only logged and
                // the method ends with the generic failure instead.
                throw IllegalArgumentException("Manual payload missing required fields")
            }
        } catch (e: InvalidManualPairingCodeFormatException) {
            MatterSDKLogW(TAG, "手动码格式错误: %s", e.message)
        } catch (e: OnboardingPayloadException) {
            MatterSDKLogW(TAG, "手动码解析失败（OnboardingPayloadException）: %s", e.message)
        } catch (e: Exception) {
            MatterSDKLogW(TAG, "手动码解析系统错误: %s", e.message)
        }
        
        // 两种解析方式都失败
        MatterSDKLogE(TAG, "Both QR and manual parsing failed for setup code")
        throw IllegalArgumentException("Failed to parse setup code as QR code or manual code")
    }

    /**
     * Parsing only reads the string and contacts no device, so no online check is requested.
     */
    override fun isNeedCheckDeviceOnline(): Boolean {
        return false
    }
    
    /**
     * Accepts either key spelling, setupPinCode or setUpPINCode, for the PIN in the Gson map, and
     * returns null if neither is present.
     */
    private fun getPinFromMap(map: Map<String, Any?>): Any? {
        return map["setupPinCode"] ?: map["setUpPINCode"]
    }
}
