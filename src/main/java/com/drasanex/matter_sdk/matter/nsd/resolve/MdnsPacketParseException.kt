/*
 * Signals malformed or truncated mDNS packet bytes found during decoding.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

internal class MdnsPacketParseException(message: String) : IllegalArgumentException(message)
