package chip.devicecontroller.cluster.structs

import java.util.Optional
import matter.tlv.AnonymousTag
import matter.tlv.TlvReader
import matter.tlv.TlvWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class EffectStructTlvTest {
  private fun config(mode: UInt, data: ByteArray?, vararg color: ULong) =
    DrasanexEnhancedColorEffectConfigV2ClusterEffectConfig(
      Optional.of(1u), Optional.empty(), Optional.of(0u), mode, Optional.of(70000u), Optional.empty(),
      if (color.isEmpty()) Optional.empty() else Optional.of(color.toList()), Optional.ofNullable(data),
      Optional.empty(), Optional.of(2u),
    )

  @Test
  fun structsEncodeAsMatterTlvAndDecodeBack() {
    val snapshot = TlvWriter().also { DrasanexEnhancedColorEffectConfigV2ClusterEffectSnapshot(1u, 0x1234u).toTlv(AnonymousTag, it) }
    // Anonymous structure, context tag 0 = uint8 1, context tag 1 = uint16 0x1234, end of container.
    assertArrayEquals(byteArrayOf(0x15, 0x24, 0, 1, 0x25, 1, 0x34, 0x12, 0x18), snapshot.encoded)
    val back = DrasanexEnhancedColorEffectConfigV2ClusterEffectSnapshot.fromTlv(AnonymousTag, TlvReader(snapshot.encoded))
    assertEquals(0x1234uL, back.customId)

    val struct = DrasanexEnhancedColorEffectConfigV2ClusterEffectStruct(
      0x1_0000_0000uL, Optional.empty(),
      listOf(config(3u, byteArrayOf(9, 8, 7), 0xFF0000uL, 0x00FF00uL), config(4u, null)),
    )
    val writer = TlvWriter().also { struct.toTlv(AnonymousTag, it) }
    val decoded = DrasanexEnhancedColorEffectConfigV2ClusterEffectStruct.fromTlv(AnonymousTag, TlvReader(writer.encoded))
    assertEquals(0x1_0000_0000uL, decoded.effectId)
    assertEquals(Optional.empty<ULong>(), decoded.customId)
    assertEquals(2, decoded.effectParams.size)
    val first = decoded.effectParams[0]
    assertEquals(listOf(3u, 1u, 0u, 70000u, 2u), listOf(first.mode, first.start.get(), first.onoff.get(), first.intensity.get(), first.direction.get()))
    assertEquals(listOf(0xFF0000uL, 0x00FF00uL), first.color.get())
    assertArrayEquals(byteArrayOf(9, 8, 7), first.data.get())
    assertEquals(Optional.empty<UInt>(), first.end)
    val second = decoded.effectParams[1]
    assertEquals(4u, second.mode)
    assertEquals(Optional.empty<List<ULong>>(), second.color)
    assertEquals(Optional.empty<ByteArray>(), second.data)
  }
}
