/*
 * Command that ignores its arguments and context and returns the public key bytes of the
 * controller key pair held by ChipClient.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface

/**
 * 获取控制器节点公钥命令
 * 从ChipClient.controllerKeyPair中提取公钥
 */
class GetControllerNodePublicKeyCommand(private val context: Context) : MatterCommandInterface<ByteArray> {

    /**
     * 提供控制器节点公钥
     * @param arguments 可选参数
     * @return 控制器节点公钥的字节数组
     */
    override suspend fun invokeCommand(arguments: Any?): ByteArray {
        return ChipClient.getControllerKeyPair().getPublicKey()
    }

    /**
     * Returns false because this command involves no device.
     */
    override fun isNeedCheckDeviceOnline(): Boolean = false
}
