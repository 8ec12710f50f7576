package com.drasanex.matter_sdk.matter.bluetooth

/**
 * Formats a single byte as a two-digit uppercase hex string, used by
 * [BluetoothManager] to render byte arrays as hex.
 */
internal object HexByteFormatter : (Byte) -> CharSequence {
  /**
   * A negative byte prints as its unsigned value, so -1 gives FF.
   */
  override fun invoke(b: Byte): CharSequence = "%02X".format(b)
}
