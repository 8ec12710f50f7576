/*
 * Creates a new ReadAclListCommand from the supplied Context on each call, typed as
 * MatterCommandInterface<*> for generic dispatch.
 */
package com.drasanex.matter_sdk.matter

import android.content.Context
import com.drasanex.matter_sdk.matter.command.ReadAclListCommand
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface

object ReadAclListCommandFactory : (Context) -> MatterCommandInterface<*> {
    override fun invoke(ctx: Context): MatterCommandInterface<*> = ReadAclListCommand(ctx)
}
