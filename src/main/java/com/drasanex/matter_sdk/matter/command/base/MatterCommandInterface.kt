/*
 * Contract for suspendable commands with a nullable result and an online-check flag.
 */
package com.drasanex.matter_sdk.matter.command.base

interface MatterCommandInterface<T> {

    /**
     * 是否需要在执行命令前尝试检查设备在线
     */
    fun isNeedCheckDeviceOnline(): Boolean

    suspend fun invokeCommand(arguments: Any?): T?
}
