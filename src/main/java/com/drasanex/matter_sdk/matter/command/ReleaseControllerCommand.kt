/*
 * Shuts down the shared ChipClient when invoked; the command takes no arguments and ignores any
 * that are passed.
 */
package com.drasanex.matter_sdk.matter.command

import android.content.Context
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface

/**
 * 释放Matter控制器的命令
 */
class ReleaseControllerCommand(private val context: Context) : MatterCommandInterface<Unit> {

    override suspend fun invokeCommand(arguments: Any?) {
        ChipClient.shutdown()
    }

    /**
     * Returns false so this command does not wait on any device being online.
     */
    override fun isNeedCheckDeviceOnline(): Boolean {
        return false
    }
}
