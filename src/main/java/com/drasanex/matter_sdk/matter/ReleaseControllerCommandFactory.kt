/*
 * Creates a new ReleaseControllerCommand from the given Context every time it is invoked, typed as
 * MatterCommandInterface<*> for callers.
 */
package com.drasanex.matter_sdk.matter

import android.content.Context
import com.drasanex.matter_sdk.matter.command.ReleaseControllerCommand
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface

object ReleaseControllerCommandFactory : (Context) -> MatterCommandInterface<*> {
    override fun invoke(ctx: Context): MatterCommandInterface<*> = ReleaseControllerCommand(ctx)
}
