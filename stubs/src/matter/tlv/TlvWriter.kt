// Stand-in for the Matter controller library's matter.tlv.TlvWriter (Matter TLV encoding).
package matter.tlv

import java.io.ByteArrayOutputStream

/** Writes Matter TLV: a control byte (tag form in the top 3 bits, element type below), the tag, then the value, little-endian. */
class TlvWriter {
  private val out = ByteArrayOutputStream()
  private val containers = ArrayDeque<Int>()

  /** The bytes written so far; every container must be closed. */
  val encoded: ByteArray
    get() {
      check(containers.isEmpty()) { "unclosed container" }
      return out.toByteArray()
    }

  fun put(tag: Tag, value: UInt): TlvWriter = put(tag, value.toULong())

  fun put(tag: Tag, value: ULong): TlvWriter {
    val size = when {
      value <= 0xFFu -> 1
      value <= 0xFFFFu -> 2
      value <= 0xFFFFFFFFu -> 4
      else -> 8
    }
    writeHead(tag, TYPE_UNSIGNED_INT + sizeCode(size))
    writeLittleEndian(value.toLong(), size)
    return this
  }

  fun put(tag: Tag, value: ByteArray): TlvWriter {
    val size = if (value.size <= 0xFF) 1 else if (value.size <= 0xFFFF) 2 else 4
    writeHead(tag, TYPE_BYTE_STRING + sizeCode(size))
    writeLittleEndian(value.size.toLong(), size)
    out.write(value)
    return this
  }

  fun startStructure(tag: Tag): TlvWriter = startContainer(tag, TYPE_STRUCTURE)

  fun startArray(tag: Tag): TlvWriter = startContainer(tag, TYPE_ARRAY)

  fun endStructure(): TlvWriter = endContainer(TYPE_STRUCTURE)

  fun endArray(): TlvWriter = endContainer(TYPE_ARRAY)

  private fun startContainer(tag: Tag, type: Int): TlvWriter {
    writeHead(tag, type)
    containers.addLast(type)
    return this
  }

  private fun endContainer(type: Int): TlvWriter {
    check(containers.lastOrNull() == type) { "no open container of type $type" }
    containers.removeLast()
    out.write(TYPE_END_OF_CONTAINER)
    return this
  }

  private fun writeHead(tag: Tag, type: Int) {
    val inArray = containers.lastOrNull() == TYPE_ARRAY
    require(!inArray || tag == AnonymousTag) { "array elements must be anonymous" }
    require(containers.lastOrNull() != TYPE_STRUCTURE || tag != AnonymousTag) { "structure fields need a tag" }
    // Only anonymous and context tags exist in this stub; the Matter library also writes
    // profile-specific and fully qualified tags.
    when (tag) {
      is AnonymousTag -> out.write(type)
      is ContextSpecificTag -> {
        out.write(TAG_CONTROL_CONTEXT or type)
        out.write(tag.tagNumber)
      }
    }
  }

  private fun writeLittleEndian(value: Long, size: Int) {
    for (i in 0 until size) out.write((value ushr (8 * i)).toInt() and 0xFF)
  }

  private fun sizeCode(size: Int) = when (size) { 1 -> 0; 2 -> 1; 4 -> 2; else -> 3 }

  internal companion object {
    const val TAG_CONTROL_CONTEXT = 0x20
    const val TYPE_UNSIGNED_INT = 0x04
    const val TYPE_BYTE_STRING = 0x10
    const val TYPE_STRUCTURE = 0x15
    const val TYPE_ARRAY = 0x16
    const val TYPE_END_OF_CONTAINER = 0x18
  }
}
