/*
 * Command that checks an untyped argument map and passes its fields to
 * ChipControllerConnectProxy.initChipDeviceController. The certificates, IPK, vendor ID and fabric
 * ID are required; a missing or wrongly typed value throws IllegalArgumentException before the
 * proxy is called. PAA certificates and the attestation mode are optional. The fabric ID arrives
 * as a decimal string, which is parsed as ULong and range-checked before it is passed on as Long.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import com.drasanex.matter_sdk.matter.AttestationValidationMode
import com.drasanex.matter_sdk.matter.ChipControllerConnectProxy
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface

class InitChipDeviceControllerCommand(private val context: Context) : MatterCommandInterface<Unit> {

    /**
     * 初始化Chip设备控制器
     * @param arguments 包含初始化所需参数的Map<String, Any>
     */
    override suspend fun invokeCommand(arguments: Any?) {
        // 从arguments中提取参数
        val params = arguments as? Map<String, Any> ?: throw IllegalArgumentException("arguments 必须是 Map")
        
        MatterSDKLogI("InitChipDeviceController", "开始初始化Chip设备控制器")
        
        // 提取必需参数
        val rootCert = params["rootCert"] as? ByteArray ?: throw IllegalArgumentException("rootCert 不能为空")
        val controllerNOC = params["controllerNOC"] as? ByteArray ?: throw IllegalArgumentException("controllerNOC 不能为空")
        val ipk = params["ipk"] as? ByteArray ?: throw IllegalArgumentException("ipk 不能为空")
        val intermediateCert = params["intermediateCert"] as? ByteArray ?: throw IllegalArgumentException("intermediateCert 不能为空")
        val vendorId = params["vendorId"] as? Int ?: throw IllegalArgumentException("vendorId 不能为空")
        // A fabric ID supplied as a number rather than a String fails this cast and throws, even
        // if its value is valid.
        var fabricIdStr = params["fabricId"] as? String ?: throw IllegalArgumentException("fabricId 不能为空")
        var fabricId: ULong
        try {
            // toULong throws NumberFormatException for input such as "-1" or "", and the catch
            // below turns that into IllegalArgumentException.
            fabricId = fabricIdStr.toULong()
            // 检查是否超过Long的最大值
            if (fabricId > Long.MAX_VALUE.toULong()) {
                throw IllegalArgumentException("fabricId 超出支持范围 (> Long.MAX_VALUE): $fabricIdStr")
            }
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException("fabricId 不是有效的无符号数字: $fabricIdStr")
        }
        
        MatterSDKLogI("InitChipDeviceController", "解析参数完成 - VendorId: %d, FabricId: %s", vendorId, fabricIdStr)
        
        // 提取可选PAA证书列表
        val paaCertsList = params["paaCerts"] as? List<*>
        val paaCerts = mutableListOf<ByteArray>()
        if (paaCertsList != null) {
            // Entries that are not ByteArray are dropped without error, so two ByteArrays plus a
            // String give two certificates; an absent list gives none.
            paaCertsList.forEach { cert ->
                if (cert is ByteArray) {
                    paaCerts.add(cert)
                }
            }
        }
        
        MatterSDKLogI("InitChipDeviceController", "PAA证书数量: %d", paaCerts.size)
        
        // 提取认证验证模式
        val attestationValidationModeStr = params["attestationValidationMode"] as? String
        // The string is null when the key is absent, and fromString decides which mode that gives.
        val attestationValidationMode = AttestationValidationMode.fromString(attestationValidationModeStr)
        
        MatterSDKLogI("InitChipDeviceController", "认证验证模式: %s", attestationValidationMode.name)
        
        // 调用ChipControllerConnectProxy初始化Chip设备控制器
        MatterSDKLogI("InitChipDeviceController", "开始调用ChipControllerConnectProxy初始化")
        ChipControllerConnectProxy.initChipDeviceController(
            context = context,
            rootCert = rootCert,
            controllerNOC = controllerNOC,
            ipk = ipk,
            intermediateCert = intermediateCert,
            vendorId = vendorId,
            fabricId = fabricId.toLong(),
            paaCerts = paaCerts,
            attestationValidationMode = attestationValidationMode
        )
        
        MatterSDKLogI("InitChipDeviceController", "Chip设备控制器初始化完成")
    }

    override fun isNeedCheckDeviceOnline(): Boolean = false
}
