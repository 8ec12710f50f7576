/*
 * Base for commands that always ask for a device online check first.
 */
package com.drasanex.matter_sdk.matter.command.base

/**
 * 描述：需要做设备在线检查的命令基类
 */
abstract class CheckOnlineMatterCommand<T> : MatterCommandInterface<T> {
    override fun isNeedCheckDeviceOnline() = true
}
