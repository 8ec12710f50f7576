/*
 * Describes one effect as a required ID, an optional custom ID and a list of effect
 * configurations, with TLV conversion in both directions. toTlv writes tag 0, then tag 1 if it is
 * present, then an array under tag 2; each array element encodes itself through EffectConfig.toTlv
 * with an anonymous tag. fromTlv follows the same sequence and hands each array element to
 * EffectConfig.fromTlv.
 */
package chip.devicecontroller.cluster.structs

import chip.devicecontroller.cluster.isNextTag
import java.util.Optional
import matter.tlv.AnonymousTag
import matter.tlv.ContextSpecificTag
import matter.tlv.Tag
import matter.tlv.TlvReader
import matter.tlv.TlvWriter

class DrasanexEnhancedColorEffectConfigV2ClusterEffectStruct(
  val effectId: ULong,
  val customId: Optional<ULong>,
  val effectParams: List<DrasanexEnhancedColorEffectConfigV2ClusterEffectConfig>,
) {
  override fun toString(): String = buildString {
    append("DrasanexEnhancedColorEffectConfigV2ClusterEffectStruct {\n")
    append("\teffectId : $effectId\n")
    append("\tcustomId : $customId\n")
    append("\teffectParams : $effectParams\n")
    append("}\n")
  }

  fun toTlv(tlvTag: Tag, tlvWriter: TlvWriter) {
    tlvWriter.apply {
      startStructure(tlvTag)
      put(ContextSpecificTag(TAG_EFFECT_ID), effectId)
      customId.ifPresent {
        put(ContextSpecificTag(TAG_CUSTOM_ID), it)
      }
      // The effectParams array is written even when the list is empty, because fromTlv enters it
      // without first checking that it is present.
      startArray(ContextSpecificTag(TAG_EFFECT_PARAMS))
      for (item in effectParams.iterator()) {
        item.toTlv(AnonymousTag, this)
      }
      endArray()
      endStructure()
    }
  }

  companion object {
    private const val TAG_EFFECT_ID: Int = 0
    private const val TAG_CUSTOM_ID: Int = 1
    private const val TAG_EFFECT_PARAMS: Int = 2

    fun fromTlv(tlvTag: Tag, tlvReader: TlvReader):
        DrasanexEnhancedColorEffectConfigV2ClusterEffectStruct {
      tlvReader.enterStructure(tlvTag)
      val effectId = tlvReader.getULong(ContextSpecificTag(TAG_EFFECT_ID))
      // customId is taken only when tag 1 is the next element; otherwise it stays empty and the
      // reader moves straight on to the array.
      val customId =
          if (tlvReader.isNextTag(ContextSpecificTag(TAG_CUSTOM_ID))) {
            Optional.of(tlvReader.getULong(ContextSpecificTag(TAG_CUSTOM_ID)))
          } else {
            Optional.empty()
          }
      val effectParams =
          buildList<DrasanexEnhancedColorEffectConfigV2ClusterEffectConfig> {
            tlvReader.enterArray(ContextSpecificTag(TAG_EFFECT_PARAMS))
            while (!tlvReader.isEndOfContainer()) {
              add(DrasanexEnhancedColorEffectConfigV2ClusterEffectConfig.fromTlv(AnonymousTag, tlvReader))
            }
            // This exitContainer closes the array and the one below closes the structure; both
            // must run so that each nested enter is matched.
            tlvReader.exitContainer()
          }

      tlvReader.exitContainer()

      return DrasanexEnhancedColorEffectConfigV2ClusterEffectStruct(effectId, customId, effectParams)
    }
  }
}
