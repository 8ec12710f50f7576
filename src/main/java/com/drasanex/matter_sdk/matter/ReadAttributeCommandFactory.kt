/*
 * Builds a fresh ReadAttributeCommand bound to the given Context on every invocation, as a
 * function from Context to MatterCommandInterface<*>.
 */
package com.drasanex.matter_sdk.matter

import android.content.Context
import com.drasanex.matter_sdk.matter.command.ReadAttributeCommand
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface

object ReadAttributeCommandFactory : (Context) -> MatterCommandInterface<*> {
    override operator fun invoke(ctx: Context): MatterCommandInterface<*> = ReadAttributeCommand(ctx)
}
