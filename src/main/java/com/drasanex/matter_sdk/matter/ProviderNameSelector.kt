/*
 * Function object that maps a security Provider to its name.
 */
package com.drasanex.matter_sdk.matter

import java.security.Provider

private object ProviderNameSelector : (Provider) -> CharSequence {
    override fun invoke(p: Provider): CharSequence {
        return p.name
    }
}
