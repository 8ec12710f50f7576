/*
 * Lets a caller stop a resolve, and each implementation decides what cancelling does.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

interface MdnsResolveHandle {
    fun cancel()
}
