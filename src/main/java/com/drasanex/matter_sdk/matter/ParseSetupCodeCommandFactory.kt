/*
 * Returns a new ParseSetupCodeCommand each time it is called, using a no-argument function value
 * with no Context.
 */
package com.drasanex.matter_sdk.matter

import com.drasanex.matter_sdk.matter.command.ParseSetupCodeCommand
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface

object ParseSetupCodeCommandFactory : () -> MatterCommandInterface<*> {
    override fun invoke(): MatterCommandInterface<*> = ParseSetupCodeCommand()
}
