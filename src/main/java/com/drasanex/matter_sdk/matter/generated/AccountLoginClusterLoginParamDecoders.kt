/*
 * Checks that the first two positional arguments are non-null Strings and returns them in a new
 * list in the same order. Elements after index 1 are ignored, and a shorter list throws
 * IndexOutOfBoundsException.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter

class AccountLoginClusterLoginParamDecoders :
    YeeConverter<List<*>, List<*>> {
    override fun convert(source: List<*>): List<*> {
    
        val tmpArgstempSetupPIN0 = source[0]
        val typedArgstempSetupPIN0 = tmpArgstempSetupPIN0 as String        
        
        val tmpArgstempNode1 = source[1]
        val typedArgstempNode1 = tmpArgstempNode1 as String        

        return listOf(typedArgstempSetupPIN0,typedArgstempNode1)
        
    }
}
