/*
 * Handle for a resolve with nothing to cancel, since cancel does nothing.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

object NoopMdnsResolveHandle : MdnsResolveHandle {
    override fun cancel() = Unit
}
