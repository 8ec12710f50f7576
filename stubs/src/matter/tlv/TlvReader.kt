// Stand-in for the Matter controller library's matter.tlv.TlvReader (Matter TLV decoding).
package matter.tlv

import matter.tlv.TlvWriter.Companion.TAG_CONTROL_CONTEXT
import matter.tlv.TlvWriter.Companion.TYPE_ARRAY
import matter.tlv.TlvWriter.Companion.TYPE_BYTE_STRING
import matter.tlv.TlvWriter.Companion.TYPE_END_OF_CONTAINER
import matter.tlv.TlvWriter.Companion.TYPE_STRUCTURE
import matter.tlv.TlvWriter.Companion.TYPE_UNSIGNED_INT

/** Reads the Matter TLV that [TlvWriter] writes, element by element. */
class TlvReader(private val bytes: ByteArray) {
  private var index = 0
  private var depth = 0

  /** The tag of the next element (an end of container reads as [AnonymousTag]). */
  fun peekTag(): Tag = readHead(index).first

  fun isEndOfContainer(): Boolean = index < bytes.size && byte(index) == TYPE_END_OF_CONTAINER

  fun getULong(tag: Tag): ULong {
    val type = expect(tag)
    require(type in TYPE_UNSIGNED_INT..TYPE_UNSIGNED_INT + 3) { "element is not an unsigned integer" }
    return readLittleEndian(1 shl (type - TYPE_UNSIGNED_INT)).toULong()
  }

  fun getUInt(tag: Tag): UInt {
    val value = getULong(tag)
    require(value <= UInt.MAX_VALUE) { "value $value does not fit in UInt" }
    return value.toUInt()
  }

  fun getByteString(tag: Tag): ByteArray {
    val type = expect(tag)
    require(type in TYPE_BYTE_STRING..TYPE_BYTE_STRING + 3) { "element is not a byte string" }
    val length = readLittleEndian(1 shl (type - TYPE_BYTE_STRING)).toInt()
    require(length >= 0 && index + length <= bytes.size) { "byte string runs past the end" }
    return bytes.copyOfRange(index, index + length).also { index += length }
  }

  fun enterStructure(tag: Tag) {
    require(expect(tag) == TYPE_STRUCTURE) { "element is not a structure" }
    depth++
  }

  fun enterArray(tag: Tag) {
    require(expect(tag) == TYPE_ARRAY) { "element is not an array" }
    depth++
  }

  /** Skips what is left of the current container and moves past its end. */
  fun exitContainer() {
    check(depth > 0) { "not in a container" }
    var level = 0
    while (true) {
      require(index < bytes.size) { "container is not closed" }
      val control = byte(index)
      if (control == TYPE_END_OF_CONTAINER) {
        index++
        if (level == 0) break
        level--
        continue
      }
      val type = expect(readHead(index).first)
      when (type) {
        TYPE_STRUCTURE, TYPE_ARRAY, TYPE_ARRAY + 1 -> level++
        in 0x00..0x07 -> index += 1 shl (type and 0x03)
        0x0A -> index += 4
        0x0B -> index += 8
        in 0x0C..0x13 -> index += readLittleEndian(1 shl (type and 0x03)).toInt()
      }
    }
    depth--
  }

  /** Reads the control byte and tag at the cursor, checks the tag and returns the element type. */
  private fun expect(tag: Tag): Int {
    val (actual, headLength) = readHead(index)
    require(actual == tag) { "expected tag $tag but found $actual" }
    val type = byte(index) and 0x1F
    index += headLength
    return type
  }

  private fun readHead(at: Int): Pair<Tag, Int> {
    require(at < bytes.size) { "end of TLV data" }
    val control = byte(at)
    // Only anonymous and context tags are read here; the Matter library also reads
    // profile-specific and fully qualified tags.
    return when (control and 0xE0) {
      0 -> AnonymousTag to 1
      TAG_CONTROL_CONTEXT -> {
        require(at + 1 < bytes.size) { "end of TLV data" }
        ContextSpecificTag(byte(at + 1)) to 2
      }
      else -> throw IllegalArgumentException("unsupported tag control 0x%02X".format(control and 0xE0))
    }
  }

  private fun readLittleEndian(size: Int): Long {
    require(index + size <= bytes.size) { "value runs past the end" }
    var value = 0L
    for (i in 0 until size) value = value or (byte(index + i).toLong() shl (8 * i))
    index += size
    return value
  }

  private fun byte(at: Int) = bytes[at].toInt() and 0xFF
}
