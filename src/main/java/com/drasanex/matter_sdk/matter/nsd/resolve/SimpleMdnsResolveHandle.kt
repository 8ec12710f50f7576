/*
 * Handle whose cancel runs the supplied lambda each time it is called.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

class SimpleMdnsResolveHandle(
    private val onCancel: () -> Unit,
) : MdnsResolveHandle {
    override fun cancel() {
        onCancel()
    }
}
