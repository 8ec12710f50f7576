/*
 * Creates a fresh ParseQRCodePayloadCommand on every invocation; this factory takes no arguments,
 * so no Context is passed.
 */
package com.drasanex.matter_sdk.matter

import com.drasanex.matter_sdk.matter.command.ParseQRCodePayloadCommand
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface

object ParseQRCodePayloadCommandFactory : () -> MatterCommandInterface<*> {
    override fun invoke(): MatterCommandInterface<*> = ParseQRCodePayloadCommand()
}
