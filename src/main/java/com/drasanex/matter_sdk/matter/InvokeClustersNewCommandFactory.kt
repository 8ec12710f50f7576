/*
 * Makes a new InvokeClustersNewCommand per call from the supplied Context; the command class
 * itself is imported from the drasanex_fluid package.
 */
package com.drasanex.matter_sdk.matter

import android.content.Context
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface
import com.drasanex.drasanex_fluid.matter.command.InvokeClustersNewCommand

object InvokeClustersNewCommandFactory : (Context) -> MatterCommandInterface<*> {
    override fun invoke(ctx: Context): MatterCommandInterface<*> = InvokeClustersNewCommand(ctx)
}
