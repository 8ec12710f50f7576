/*
 * Encodes mDNS query packets and decodes response packets into flat lists of records. buildQuery
 * writes a twelve-byte header in which only the question count is set, then one question for each
 * distinct name/type pair. parsePacket reads the header counts, skips the questions, and turns
 * every answer, authority and additional record into an MdnsRecord through readRecord. DnsReader
 * holds the shared cursor, and every read checks bounds first and throws MdnsPacketParseException
 * on truncation. Names pass through canonical on both paths, so they compare as lowercase,
 * dot-terminated strings.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.Locale

internal object MdnsPacketCodec {
  const val TYPE_A: Int = 1
  const val TYPE_PTR: Int = 12
  const val TYPE_TXT: Int = 16
  const val TYPE_AAAA: Int = 28
  const val TYPE_SRV: Int = 33
  const val TYPE_ANY: Int = 255

  private const val CLASS_IN: Int = 1
  /**
   * Bit 0x8000 is set on question classes to ask for a unicast reply, and readRecord masks the
   * same bit off record classes.
   */
  private const val CLASS_UNICAST_RESPONSE: Int = 0x8000

  fun buildQuery(names: List<String>, types: List<Int>, unicastResponsePreferred: Boolean = true): ByteArray {
    // Each (canonical name, type) pair is asked only once.
    val questions = names.flatMap { name -> types.map { type -> canonical(name) to type } }.distinct()
    val output = ByteArrayOutputStream()
    // The header starts with ID and flags both zero, followed by the question count and zero
    // answer, authority and additional counts.
    output.writeShort(0)
    output.writeShort(0)
    output.writeShort(questions.size)
    output.writeShort(0)
    output.writeShort(0)
    output.writeShort(0)
    questions.forEach { (name, type) ->
      output.writeName(name)
      output.writeShort(type)
      // With the default of true, every question's class field is written as 0x8001.
      output.writeShort(if (unicastResponsePreferred) CLASS_IN or CLASS_UNICAST_RESPONSE else CLASS_IN)
    }
    return output.toByteArray()
  }

  fun parsePacket(bytes: ByteArray, length: Int = bytes.size): MdnsPacket {
    // A packet shorter than the header is rejected before any field is read.
    if (length < DNS_HEADER_SIZE) throw MdnsPacketParseException("DNS packet too short: $length")
    val reader = DnsReader(bytes, length)
    // Skips ID and flags, so the message type and response code are never checked.
    reader.skip(4)
    val questionCount = reader.readUnsignedShort()
    val answerCount = reader.readUnsignedShort()
    val authorityCount = reader.readUnsignedShort()
    val additionalCount = reader.readUnsignedShort()
    repeat(questionCount) {
      reader.readName()
      // Skips the question type and class that follow the name.
      reader.skip(4)
    }

    val records = ArrayList<MdnsRecord>()
    // Records from all three sections are read in order into one list, and which section each came
    // from is not kept.
    repeat(answerCount + authorityCount + additionalCount) {
      records += reader.readRecord()
    }
    return MdnsPacket(records = records)
  }

  fun canonical(name: String): String {
    // For example, " Foo.Local " becomes "foo.local.", while "foo." stays unchanged.
    val trimmed = name.trim().lowercase(Locale.US)
    return if (trimmed.endsWith(".")) trimmed else "$trimmed."
  }

  private fun DnsReader.readRecord(): MdnsRecord {
    val name = canonical(readName())
    val type = readUnsignedShort()
    // Clearing the top bit makes a class of 0x8001 compare as 1.
    val recordClass = readUnsignedShort() and 0x7FFF
    val ttl = readUnsignedInt()
    val dataLength = readUnsignedShort()
    val dataStart = position
    val data =
      when (type) {
        TYPE_A -> readAddress(dataLength)
        TYPE_AAAA -> readAddress(dataLength)
        TYPE_SRV -> readSrv(dataStart, dataLength)
        TYPE_TXT -> readTxt(dataLength)
        else -> {
          skip(dataLength)
          MdnsRecordData.Unknown
        }
      }
    // The cursor is forced to the declared end of the record data, so an SRV record with bytes
    // after its target, or any decoder that reads short, cannot misalign the next record.
    val expectedEnd = dataStart + dataLength
    if (position != expectedEnd) position = expectedEnd
    return MdnsRecord(name, type, recordClass, ttl, data)
  }

  private fun DnsReader.readAddress(length: Int): MdnsRecordData.Address {
    val raw = readBytes(length)
    // Any length other than 4 or 16 is rejected, after the bytes have already been read.
    if (length != 4 && length != 16) throw MdnsPacketParseException("Invalid address length: $length")
    val address = InetAddress.getByAddress(raw).hostAddress
      ?: throw MdnsPacketParseException("Address text is null")
    return MdnsRecordData.Address(address)
  }

  private fun DnsReader.readSrv(dataStart: Int, length: Int): MdnsRecordData.Srv {
    // The minimum of 7 bytes is priority, weight and port (6 bytes) plus one byte for the root
    // name.
    if (length < 7) throw MdnsPacketParseException("SRV record too short: $length")
    // Priority and weight are read and discarded.
    readUnsignedShort()
    readUnsignedShort()
    val port = readUnsignedShort()
    val target = canonical(readName())
    // The target may use compression pointers, so only the bytes up to the first pointer count
    // against the record length.
    if (position > dataStart + length) throw MdnsPacketParseException("SRV target exceeds record length")
    return MdnsRecordData.Srv(port, target)
  }

  private fun DnsReader.readTxt(length: Int): MdnsRecordData.Txt {
    val end = position + length
    val entries = LinkedHashMap<String, ByteArray>()
    while (position < end) {
      val itemLength = readUnsignedByte()
      // The zero length byte has already been consumed, so the loop still advances.
      if (itemLength == 0) continue
      if (position + itemLength > end) throw MdnsPacketParseException("TXT item exceeds record length")
      val item = readBytes(itemLength)
      // The item is split at the first '=', so "k=a=b" gives key "k" and value "a=b", and an item
      // without '=' maps to an empty array. A repeated key overwrites the earlier value but keeps
      // its first position in the map.
      val separator = item.indexOf('='.code.toByte())
      if (separator >= 0) {
        entries[String(item, 0, separator, Charsets.UTF_8)] =
          item.copyOfRange(separator + 1, item.size)
      } else {
        entries[String(item, Charsets.UTF_8)] = ByteArray(0)
      }
    }
    return MdnsRecordData.Txt(entries)
  }

  private fun ByteArrayOutputStream.writeName(name: String) {
    // For example, "Foo.local" is written as 3 "foo" 5 "local" 0. A label over 63 bytes fails
    // through require with IllegalArgumentException.
    canonical(name).trimEnd('.').split('.').forEach { label ->
      val bytes = label.toByteArray(Charsets.UTF_8)
      require(bytes.size <= 63) { "DNS label too long: $label" }
      write(bytes.size)
      write(bytes)
    }
    write(0)
  }

  private fun ByteArrayOutputStream.writeShort(value: Int) {
    // Writes the low 16 bits big-endian and drops any higher bits.
    write((value ushr 8) and 0xFF)
    write(value and 0xFF)
  }

  class DnsReader(
    private val bytes: ByteArray,
    private val length: Int,
  ) {
    /**
     * This is public so readRecord can reposition the cursor to the end of the record data.
     */
    var position: Int = 0

    fun skip(count: Int) {
      ensure(count)
      position += count
    }

    fun readUnsignedByte(): Int {
      ensure(1)
      return bytes[position++].toInt() and 0xFF
    }

    fun readUnsignedShort(): Int {
      ensure(2)
      val value = ((bytes[position].toInt() and 0xFF) shl 8) or (bytes[position + 1].toInt() and 0xFF)
      position += 2
      return value
    }

    fun readUnsignedInt(): Long {
      ensure(4)
      val value =
        ((bytes[position].toLong() and 0xFF) shl 24) or
          ((bytes[position + 1].toLong() and 0xFF) shl 16) or
          ((bytes[position + 2].toLong() and 0xFF) shl 8) or
          (bytes[position + 3].toLong() and 0xFF)
      position += 4
      return value
    }

    fun readBytes(count: Int): ByteArray {
      ensure(count)
      return bytes.copyOfRange(position, position + count).also { position += count }
    }

    /**
     * The cursor walks the labels, but position follows it only until the first pointer. After a
     * jump, position stays two bytes past that pointer, which is where the next field begins.
     */
    fun readName(): String {
      val labels = ArrayList<String>()
      var cursor = position
      var jumped = false
      var jumps = 0
      while (true) {
        if (cursor >= length) throw MdnsPacketParseException("Name exceeds packet length")
        val labelLength = bytes[cursor].toInt() and 0xFF
        // The top two bits pick the form: 00 means a literal label, 11 means a pointer, and 01 or
        // 10 is rejected.
        when (labelLength and NAME_POINTER_MASK) {
          0x00 -> {
            cursor += 1
            if (labelLength == 0) {
              if (!jumped) position = cursor
              // Labels are joined with a trailing dot, so a name holding only the root label gives
              // ".".
              return labels.joinToString(".") + "."
            }
            if (cursor + labelLength > length) throw MdnsPacketParseException("DNS label exceeds packet length")
            labels += String(bytes, cursor, labelLength, Charsets.UTF_8)
            cursor += labelLength
            if (!jumped) position = cursor
          }
          NAME_POINTER_MASK -> {
            if (cursor + 1 >= length) throw MdnsPacketParseException("Truncated name pointer")
            // The low six bits of the first byte plus the second byte form the offset, so 0xC0
            // 0x0C points to offset 12.
            val offset = ((labelLength and 0x3F) shl 8) or (bytes[cursor + 1].toInt() and 0xFF)
            if (offset >= length) throw MdnsPacketParseException("Name pointer out of range: $offset")
            if (!jumped) position = cursor + 2
            jumped = true
            cursor = offset
            // More than 16 pointer hops throws, so a pointer cycle cannot loop forever.
            if (++jumps > 16) throw MdnsPacketParseException("Name pointer loop detected")
          }
          else -> throw MdnsPacketParseException("Unsupported DNS label format: $labelLength")
        }
      }
    }

    private fun ensure(count: Int) {
      // A negative count is rejected as well as a read past the end.
      if (count < 0 || position + count > length) {
        throw MdnsPacketParseException("DNS packet truncated at $position need=$count length=$length")
      }
    }
  }

  private const val DNS_HEADER_SIZE: Int = 12
  private const val NAME_POINTER_MASK: Int = 0xC0
}
