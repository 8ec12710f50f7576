/*
 * One decoded record, with a canonical name and the class top bit cleared.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

internal data class MdnsRecord(
  val name: String,
  val type: Int,
  val recordClass: Int,
  val ttl: Long,
  val data: MdnsRecordData,
)
