/*
 * Holds one effect configuration, with a required mode and nine optional settings, and converts it
 * to and from a Matter TLV structure. toTlv writes the fields that are present under context tags
 * 0 to 9 in ascending order. fromTlv reads them back expecting that same order, so the two methods
 * must stay in step. An empty Optional is left out of the encoding, and a field missing from the
 * input decodes to an empty Optional.
 */
package chip.devicecontroller.cluster.structs

import chip.devicecontroller.cluster.getByteArray
import chip.devicecontroller.cluster.isNextTag
import java.util.Optional
import matter.tlv.AnonymousTag
import matter.tlv.ContextSpecificTag
import matter.tlv.Tag
import matter.tlv.TlvReader
import matter.tlv.TlvWriter

class DrasanexEnhancedColorEffectConfigV2ClusterEffectConfig(
  val start: Optional<UInt>,
  val end: Optional<UInt>,
  val onoff: Optional<UInt>,
  val mode: UInt,
  val intensity: Optional<UInt>,
  val speed: Optional<UInt>,
  val color: Optional<List<ULong>>,
  val data: Optional<ByteArray>,
  val mixer: Optional<UInt>,
  val direction: Optional<UInt>,
) {
  /**
   * Prints one field per tab-indented line; Optional fields show their wrapper, so an unset field
   * appears as Optional.empty.
   */
  override fun toString(): String = buildString {
    append("DrasanexEnhancedColorEffectConfigV2ClusterEffectConfig {\n")
    append("\tstart : $start\n")
    append("\tend : $end\n")
    append("\tonoff : $onoff\n")
    append("\tmode : $mode\n")
    append("\tintensity : $intensity\n")
    append("\tspeed : $speed\n")
    append("\tcolor : $color\n")
    append("\tdata : $data\n")
    append("\tmixer : $mixer\n")
    append("\tdirection : $direction\n")
    append("}\n")
  }

  /**
   * Opens a structure under the caller's tag, writes each present field under its context tag in
   * ascending tag order, then closes it; the order matters because fromTlv looks only at the next
   * element.
   */
  fun toTlv(tlvTag: Tag, tlvWriter: TlvWriter) {
    tlvWriter.apply {
      startStructure(tlvTag)
      start.ifPresent {
        put(ContextSpecificTag(TAG_START), it)
      }
      end.ifPresent {
        put(ContextSpecificTag(TAG_END), it)
      }
      onoff.ifPresent {
        put(ContextSpecificTag(TAG_ONOFF), it)
      }
      // mode is written unconditionally because it is the only field that is not Optional.
      put(ContextSpecificTag(TAG_MODE), mode)
      intensity.ifPresent {
        put(ContextSpecificTag(TAG_INTENSITY), it)
      }
      speed.ifPresent {
        put(ContextSpecificTag(TAG_SPEED), it)
      }
      // A present but empty list still writes an empty array, which decodes back to an empty list
      // rather than to an absent field; each element is written with an anonymous tag.
      color.ifPresent {
        startArray(ContextSpecificTag(TAG_COLOR))
        for (item in it.iterator()) {
          put(AnonymousTag, item)
        }
        endArray()
      }
      data.ifPresent {
        put(ContextSpecificTag(TAG_DATA), it)
      }
      mixer.ifPresent {
        put(ContextSpecificTag(TAG_MIXER), it)
      }
      direction.ifPresent {
        put(ContextSpecificTag(TAG_DIRECTION), it)
      }
      endStructure()
    }
  }

  /**
   * These numbers are the context tags used in the encoding; renumbering one changes the encoding,
   * and data written with the old number no longer decodes into the right field.
   */
  companion object {
    private const val TAG_START: Int = 0
    private const val TAG_END: Int = 1
    private const val TAG_ONOFF: Int = 2
    private const val TAG_MODE: Int = 3
    private const val TAG_INTENSITY: Int = 4
    private const val TAG_SPEED: Int = 5
    private const val TAG_COLOR: Int = 6
    private const val TAG_DATA: Int = 7
    private const val TAG_MIXER: Int = 8
    private const val TAG_DIRECTION: Int = 9

    fun fromTlv(tlvTag: Tag, tlvReader: TlvReader):
        DrasanexEnhancedColorEffectConfigV2ClusterEffectConfig {
      tlvReader.enterStructure(tlvTag)
      // Each optional field is taken only if the next element carries its tag, so a field written
      // out of ascending order is not matched here.
      val start =
          if (tlvReader.isNextTag(ContextSpecificTag(TAG_START))) {
            Optional.of(tlvReader.getUInt(ContextSpecificTag(TAG_START)))
          } else {
            Optional.empty()
          }
      val end =
          if (tlvReader.isNextTag(ContextSpecificTag(TAG_END))) {
            Optional.of(tlvReader.getUInt(ContextSpecificTag(TAG_END)))
          } else {
            Optional.empty()
          }
      val onoff =
          if (tlvReader.isNextTag(ContextSpecificTag(TAG_ONOFF))) {
            Optional.of(tlvReader.getUInt(ContextSpecificTag(TAG_ONOFF)))
          } else {
            Optional.empty()
          }
      // mode has no isNextTag check, so decoding relies on tag 3 being the next element at this
      // point.
      val mode = tlvReader.getUInt(ContextSpecificTag(TAG_MODE))
      val intensity =
          if (tlvReader.isNextTag(ContextSpecificTag(TAG_INTENSITY))) {
            Optional.of(tlvReader.getUInt(ContextSpecificTag(TAG_INTENSITY)))
          } else {
            Optional.empty()
          }
      val speed =
          if (tlvReader.isNextTag(ContextSpecificTag(TAG_SPEED))) {
            Optional.of(tlvReader.getUInt(ContextSpecificTag(TAG_SPEED)))
          } else {
            Optional.empty()
          }
      val color =
          if (tlvReader.isNextTag(ContextSpecificTag(TAG_COLOR))) {
            Optional.of(
              buildList<ULong> {
                tlvReader.enterArray(ContextSpecificTag(TAG_COLOR))
                // Collects anonymous ULong elements until the array ends; exitContainer then
                // returns the reader to the enclosing structure.
                while (!tlvReader.isEndOfContainer()) {
                  add(tlvReader.getULong(AnonymousTag))
                }
                tlvReader.exitContainer()
              }
            )
          } else {
            Optional.empty()
          }
      val data =
          if (tlvReader.isNextTag(ContextSpecificTag(TAG_DATA))) {
            Optional.of(tlvReader.getByteArray(ContextSpecificTag(TAG_DATA)))
          } else {
            Optional.empty()
          }
      val mixer =
          if (tlvReader.isNextTag(ContextSpecificTag(TAG_MIXER))) {
            Optional.of(tlvReader.getUInt(ContextSpecificTag(TAG_MIXER)))
          } else {
            Optional.empty()
          }
      val direction =
          if (tlvReader.isNextTag(ContextSpecificTag(TAG_DIRECTION))) {
            Optional.of(tlvReader.getUInt(ContextSpecificTag(TAG_DIRECTION)))
          } else {
            Optional.empty()
          }

      // Leaves the structure entered at the start, so the reader is positioned after it for
      // whatever the caller reads next.
      tlvReader.exitContainer()

      return DrasanexEnhancedColorEffectConfigV2ClusterEffectConfig(
          start,
          end,
          onoff,
          mode,
          intensity,
          speed,
          color,
          data,
          mixer,
          direction,
      )
    }
  }
}
