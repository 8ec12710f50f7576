/*
 * Builds a new CommissionMatterDeviceWithSetupCodeCommand bound to the supplied Context each time
 * it is invoked, as a function from Context to MatterCommandInterface<*>.
 */
package com.drasanex.matter_sdk.matter

import android.content.Context
import com.drasanex.matter_sdk.matter.command.CommissionMatterDeviceWithSetupCodeCommand
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface

object CommissionMatterDeviceWithSetupCodeCommandFactory : (Context) -> MatterCommandInterface<*> {
    override fun invoke(ctx: Context): MatterCommandInterface<*> = CommissionMatterDeviceWithSetupCodeCommand(ctx)
}
