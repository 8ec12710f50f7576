/*
 * Carries two required ULong identifiers and encodes them as a TLV structure, with effectId under
 * context tag 0 and customId under tag 1. fromTlv reads both without presence checks, in the same
 * order toTlv writes them, and then exits the structure.
 */
package chip.devicecontroller.cluster.structs

import matter.tlv.ContextSpecificTag
import matter.tlv.Tag
import matter.tlv.TlvReader
import matter.tlv.TlvWriter

class DrasanexEnhancedColorEffectConfigV2ClusterEffectSnapshot(
  val effectId: ULong,
  val customId: ULong,
) {
  override fun toString(): String = buildString {
    append("DrasanexEnhancedColorEffectConfigV2ClusterEffectSnapshot {\n")
    append("\teffectId : $effectId\n")
    append("\tcustomId : $customId\n")
    append("}\n")
  }

  fun toTlv(tlvTag: Tag, tlvWriter: TlvWriter) {
    tlvWriter.apply {
      startStructure(tlvTag)
      put(ContextSpecificTag(TAG_EFFECT_ID), effectId)
      put(ContextSpecificTag(TAG_CUSTOM_ID), customId)
      endStructure()
    }
  }

  companion object {
    private const val TAG_EFFECT_ID: Int = 0
    private const val TAG_CUSTOM_ID: Int = 1

    /**
     * Both reads expect their tag to come next, so input with a field missing or with the two
     * fields swapped does not decode into this struct.
     */
    fun fromTlv(tlvTag: Tag, tlvReader: TlvReader):
        DrasanexEnhancedColorEffectConfigV2ClusterEffectSnapshot {
      tlvReader.enterStructure(tlvTag)
      val effectId = tlvReader.getULong(ContextSpecificTag(TAG_EFFECT_ID))
      val customId = tlvReader.getULong(ContextSpecificTag(TAG_CUSTOM_ID))

      tlvReader.exitContainer()

      return DrasanexEnhancedColorEffectConfigV2ClusterEffectSnapshot(effectId, customId)
    }
  }
}
