/*
 * Creates a fresh CheckDeviceOnlineCommand from the given Android Context on every call, exposed
 * as a function value returning MatterCommandInterface<*>.
 */
package com.drasanex.matter_sdk.matter

import android.content.Context
import com.drasanex.matter_sdk.matter.command.CheckDeviceOnlineCommand
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface

object CheckDeviceOnlineCommandFactory : (Context) -> MatterCommandInterface<*> {
    override fun invoke(ctx: Context): MatterCommandInterface<*> = CheckDeviceOnlineCommand(ctx)
}
