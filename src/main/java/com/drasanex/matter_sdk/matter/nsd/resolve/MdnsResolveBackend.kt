/*
 * A pluggable mDNS resolver contract, plus a name normalizer that trims, lowercases and appends a
 * trailing dot exactly as MdnsPacketCodec.canonical does.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

import java.util.Locale

fun interface MdnsResolveBackend {
  fun resolve(request: MdnsResolveRequest, callback: MdnsResolveCallback): MdnsResolveHandle
}

internal fun canonicalDnsName(name: String): String {
    val trimmed = name.trim().lowercase(Locale.US)
    return if (trimmed.endsWith(".")) {
        trimmed
    } else {
        "$trimmed."
    }
}
