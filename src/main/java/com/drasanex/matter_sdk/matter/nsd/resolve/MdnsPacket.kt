/*
 * Data class that holds the list of mDNS records making up one packet.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

internal data class MdnsPacket(
    val records: List<MdnsRecord>,
)
