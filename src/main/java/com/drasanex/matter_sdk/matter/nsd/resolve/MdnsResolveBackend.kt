package com.drasanex.matter_sdk.matter.nsd.resolve

internal fun interface MdnsResolveBackend {
  fun resolve(request: MdnsResolveRequest, callback: MdnsResolveCallback): MdnsResolveHandle
}
