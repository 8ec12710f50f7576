/*
 * Receives the outcome of a resolve, which may be null, so implementations must handle null.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

interface MdnsResolveCallback {
    fun onComplete(result: MdnsResolveResult?)
}
