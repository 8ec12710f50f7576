/*
 * Turns a Flutter argument map holding a setup code and a node id into a device commissioning
 * request. It checks the arguments, parses the code through ParseSetupCodeCommand, and pulls out
 * the discriminator, the PIN and the short-discriminator flag. It then sends a
 * "pairAndCommissionDevice" MethodCall to ChipControllerConnectProxy and suspends until one of the
 * MethodChannel.Result callbacks resumes it. Every logged PIN goes through redactSetupPin first.
 * The two extension functions at the end coerce loosely typed parsed values to Int or Long.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import com.drasanex.matter_sdk.matter.ChipControllerConnectProxy
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.PreservedFlutterErrorException
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface
import com.drasanex.matter_sdk.utils.PrivacyUtils.redactSetupPin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Matter设备配网命令实现
 */
class CommissionMatterDeviceWithSetupCodeCommand(private val context: Context) : 
    MatterCommandInterface<Unit> {


    /**
     * Always false, so no online check is asked for before this command runs.
     */
    override fun isNeedCheckDeviceOnline(): Boolean {
        return false
    }

    private val TAG = "CommissionMatterDeviceWithSetupCodeCommand"

    /**
     * 执行配网命令
     * @param arguments 参数Map
     */
    override suspend fun invokeCommand(arguments: Any?): Unit? {
        val argsMap = arguments as? Map<String, Any?>
            ?: throw IllegalArgumentException("arguments 必须是 Map")

        val setupCode = argsMap["setupCode"] as? String
            ?: throw IllegalArgumentException("setupCode 不能为空")

        // Accepts a Number or a numeric String. For example "42" becomes 42L, a Double 3.9 is
        // truncated to 3 and "4x" throws.
        val nodeId = when (val value = argsMap["nodeId"]) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: throw IllegalArgumentException("nodeId 不是有效的数字: $value")
            null -> throw IllegalArgumentException("nodeId 必须传入")
            else -> throw IllegalArgumentException("nodeId 类型不支持: ${value::class.java}")
        }

        // setupCode包含配对PIN，不写入日志
        MatterSDKLogI(TAG, "开始配网流程 - setupCode: %s, nodeId: %d", "***", nodeId)
        MatterSDKLogI(TAG, "网络凭据策略 - credentialMode=deferred")

            // 验证setupCode
            if (setupCode.isEmpty()) {
                // Only the empty string is rejected here, so a string of spaces passes on to the
                // parser.
                throw IllegalArgumentException("Setup code cannot be null or empty")
            }

            // 解析setupCode获取设备参数
            MatterSDKLogD(TAG, "开始解析setupCode")
            val parseCommand = ParseSetupCodeCommand()
            // A parser result that is not a Map becomes null through the safe cast. The log call
            // below therefore prints "null" fields before the check that follows.
            val parseResult = parseCommand.invokeCommand(mapOf("setupCode" to setupCode)) as? Map<String, Any?>
            MatterSDKLogI(TAG, "setupCode解析成功（字段已脱敏） - discriminator: %d, setupPinCode: %s, hasShortDiscriminator: %s", 
                parseResult?.get("discriminator") ?: "null",
                redactSetupPin(parseResult?.get("setupPinCode")?.toString()?.toLongOrNull()),
                parseResult?.get("hasShortDiscriminator") ?: "null")
            
            // Rejects both a null result and an empty map before any field is read.
            if (parseResult == null || parseResult.isEmpty()) {
                throw IllegalArgumentException("Failed to parse setup code")
            }

            // 从解析结果中提取各项参数
            val discriminator = parseResult["discriminator"].asIntOrNull()
            val setupPinCode = parseResult["setupPinCode"].asLongOrNull()
            // A missing or non-Boolean value defaults to false.
            val hasShortDiscriminator = parseResult["hasShortDiscriminator"] as? Boolean ?: false
            
            MatterSDKLogI(TAG, "提取的参数 - discriminator: %d, setupPinCode: %s, hasShortDiscriminator: %s",
                discriminator ?: -1, 
                redactSetupPin(setupPinCode),
                hasShortDiscriminator)

            // 验证关键参数
            if (discriminator == null) {
                MatterSDKLogE(TAG, "Failed to extract discriminator from setup payload")
                throw IllegalArgumentException("Failed to extract discriminator from setup payload")
            }
            
            if (setupPinCode == null) {
                MatterSDKLogE(TAG, "Failed to extract setupPinCode from setup payload")
                throw IllegalArgumentException("Failed to extract setupPinCode from setup payload")
            }

            // 构造配网参数Map
            val pairingParams = mapOf(
                "deviceId" to nodeId,
                "discriminator" to discriminator,
                "setupPinCode" to setupPinCode,
                "hasShortDiscriminator" to hasShortDiscriminator
            )
            // toMutableMap makes a separate copy, so only the logged copy has its PIN redacted and
            // pairingParams still carries the real value.
            MatterSDKLogI(TAG, "构造的配网参数(脱敏): %s", pairingParams
                .toMutableMap()
                .apply { this["setupPinCode"] = redactSetupPin(this["setupPinCode"] as? Long) }
                .toString())

            // 通过ChipControllerConnectProxy发起配网
            awaitCommissioningResult(pairingParams)

        return Unit
    }

    /**
     * 监听配网结果
     */
    private suspend fun awaitCommissioningResult(arguments: Map<String, Any?>) {
        // Suspends until the proxy calls one of the three result methods. Each callback checks
        // isActive, so a late or repeated callback, or one after cancellation, does not resume the
        // continuation a second time, which would throw IllegalStateException.
        suspendCancellableCoroutine<Unit> { continuation ->
            val result = object : MethodChannel.Result {
                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?
                ) {
                    MatterSDKLogE(TAG, "配网失败 - errorCode: %s, errorMessage: %s", errorCode, errorMessage ?: "null")
                    if (continuation.isActive) {
                        // Wraps the Flutter error code, message and details so that callers can
                        // read them from the exception.
                        continuation.resumeWithException(
                            PreservedFlutterErrorException(errorCode, errorMessage, errorDetails)
                        )
                    }
                }

                override fun notImplemented() {
                    MatterSDKLogE(TAG, "配网方法未实现")
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            UnsupportedOperationException("Commissioning method not implemented")
                        )
                    }
                }

                override fun success(result: Any?) {
                    MatterSDKLogI(TAG, "配网成功")
                    if (continuation.isActive) {
                        // The success payload is ignored, and the command only completes with
                        // Unit.
                        continuation.resume(Unit)
                    }
                }
            }

            ChipControllerConnectProxy.commissioningDevice(
                context,
                createMethodCall(arguments),
                result
            )
        }
    }

    private fun createMethodCall(arguments: Map<String, Any?>): MethodCall {
        // The argument map becomes the MethodCall arguments unchanged, so the proxy reads the keys
        // deviceId, discriminator, setupPinCode and hasShortDiscriminator.
        return MethodCall("pairAndCommissionDevice", arguments)
    }
}

/**
 * Long and other Number values are narrowed with toInt, which truncates. For example 4294967297L
 * becomes 1 and 12.7 becomes 12. A string that is not decimal, such as "0x1F", gives null.
 */
fun Any?.asIntOrNull(): Int? {
    return when (this) {
        is Int -> this
        is Long -> this.toInt()
        is Number -> this.toInt()
        is String -> this.toIntOrNull()
        else -> null
    }
}

/**
 * A Double is truncated, so 3.5 becomes 3L, and "12" becomes 12L. Any other type, null included,
 * gives null.
 */
fun Any?.asLongOrNull(): Long? {
    return when (this) {
        is Long -> this
        is Int -> this.toLong()
        is Number -> this.toLong()
        is String -> this.toLongOrNull()
        else -> null
    }
}
