/*
 * Ends the current commissioning session on the device controller that ChipClient returns for this
 * context; any arguments are ignored.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface

/**
 * 关闭配网会话的命令
 */
class ShutdownCommissioningCommand(private val context: Context) : MatterCommandInterface<Unit> {

    /**
     * 关闭当前的配网会话
     * @param arguments 调用参数（此命令不需要参数）
     */
    override suspend fun invokeCommand(arguments: Any?) {
        val devCtrl = ChipClient.getDeviceController(context)
        devCtrl.shutdownCommissioning()
    }

    /**
     * Returns false because there is no target device, so the command runs without an online
     * check.
     */
    override fun isNeedCheckDeviceOnline(): Boolean {
        return false
    }
}
