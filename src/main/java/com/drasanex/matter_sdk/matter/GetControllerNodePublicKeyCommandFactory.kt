/*
 * Returns a new GetControllerNodePublicKeyCommand for the passed Context on every invocation,
 * typed only as MatterCommandInterface<*> so callers stay generic.
 */
package com.drasanex.matter_sdk.matter

import android.content.Context
import com.drasanex.matter_sdk.matter.command.GetControllerNodePublicKeyCommand
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface

object GetControllerNodePublicKeyCommandFactory : (Context) -> MatterCommandInterface<*> {
    override fun invoke(ctx: Context): MatterCommandInterface<*> = GetControllerNodePublicKeyCommand(ctx)
}
