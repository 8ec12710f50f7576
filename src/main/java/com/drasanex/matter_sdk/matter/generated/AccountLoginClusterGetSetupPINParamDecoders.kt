/*
 * Takes the first positional argument and requires it to be a non-null String, then returns it
 * alone in a new list. An empty source throws IndexOutOfBoundsException.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter

class AccountLoginClusterGetSetupPINParamDecoders :
    YeeConverter<List<*>, List<*>> {
    override fun convert(source: List<*>): List<*> {
    
        val tmpArgstempSetupPIN0 = source[0]
        val typedArgstempSetupPIN0 = tmpArgstempSetupPIN0 as String        

        return listOf(typedArgstempSetupPIN0)
        
    }
}
