/*
 * Typed payloads from readRecord: SRV port and target, address text, a TXT map, or Unknown.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

internal sealed class MdnsRecordData {
  data class Srv(
    val port: Int,
    val target: String,
  ) : MdnsRecordData()

  data class Address(
    val address: String,
  ) : MdnsRecordData()

  data class Txt(
    val entries: Map<String, ByteArray>,
  ) : MdnsRecordData()

  data object Unknown : MdnsRecordData()
}
