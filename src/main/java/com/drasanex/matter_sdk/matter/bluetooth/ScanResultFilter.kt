package com.drasanex.matter_sdk.matter.bluetooth

import android.bluetooth.le.ScanResult
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.discover.DiscoverCommissionableNodesByBle
import com.drasanex.matter_sdk.utils.toUnsignedInt

/**
 * Scan-result filter evaluation for [BluetoothManager].
 *
 * Evaluates whether a [ScanResult] matches: validates the CHIP parcel UUID service data,
 * discriminator (long or short), vendor ID, RSSI threshold, and an optional best-effort
 * connectability probe. Emits diagnostic logs summarizing the filter outcome.
 * Any failure while evaluating is logged and treated as a non-match.
 */
internal fun BleScanner.passesScanFilter(
  result: ScanResult,
  discriminator: Int,
  isShortDiscriminator: Boolean,
  minRssiDbm: Int,
  enableConnectableSoftFilter: Boolean
): Boolean {
  return try {
    val scanRecord = result.scanRecord ?: return false
    val serviceData = scanRecord.getServiceData(DiscoverCommissionableNodesByBle.CHIP_PARCEL_UUID) ?: return false

    // Parse service data
    val parsed = DiscoverCommissionableNodesByBle.parseServiceData(serviceData) ?: return false
    // Only the low 12 bits count, so 0x1F00 is compared as 0xF00.
    val disc12 = discriminator and 0xFFF
    val discOk = if (isShortDiscriminator) {
      // A short discriminator keeps just the top 4 of the 12 bits, so 0xF00 matches hi4 0xF.
      ((parsed.discriminator ushr 8) and 0xF) == ((disc12 ushr 8) and 0xF)
    } else {
      parsed.discriminator == disc12
    }
    // The threshold is inclusive, so an RSSI equal to the minimum passes.
    val rssiOk = result.rssi >= minRssiDbm

    // Vendor-id check only when filtering is enabled and the service data is long enough.
    val vendorOk = if (
      ChipClient.enableVendorIdFiltering && serviceData.size >= 5
    ) {
      verifyVendorId(serviceData)
    } else true

    // Soft-validate connectability if requested
    val connectableOk = if (enableConnectableSoftFilter) {
      // Any throw here counts as connectable, so this check only rejects an explicit false.
      try {
        result.isConnectable
      } catch (_: Throwable) {
        // If not supported or call fails, do not reject
        true
      }
    } else {
      // Soft-filter disabled
      true
    }

    // Log filter evaluation details for current result
    run {
      val expectedDiscText = if (isShortDiscriminator) {
        val expectedHi4 = (disc12 ushr 8) and 0xF
        "hi4=0x%X".format(expectedHi4)
      } else {
        "0x%03X".format(disc12)
      }
      MatterSDKLogI(
        "BluetoothManager",
        "FilterEval -> discOk=%s (adv=0x%03X, expected=%s), vendorOk=%s, rssiOk=%s(rssi=%d, min=%d), connectableOk=%s",
        discOk.toString(), parsed.discriminator, expectedDiscText,
        vendorOk.toString(), rssiOk.toString(), result.rssi, minRssiDbm,
        connectableOk.toString()
      )
    }

    // Debug logs for filter evaluation
    MatterSDKLogD(
      "chip.BluetoothManager",
      "scan ok? disc=$discOk vendor=$vendorOk rssi=$rssiOk connectable=$connectableOk len=${serviceData.size} addr=${result.device.address}"
    )

    // All four checks must hold, and a check that is switched off counts as passed.
    discOk && vendorOk && rssiOk && connectableOk
  } catch (t: Throwable) {
    MatterSDKLogE("chip.BluetoothManager", "Error processing scan result for ${result.device.address}: ${t.message}")
    // Any failure in this evaluation means no match and is not thrown to the caller.
    false
  }
}

// Vendor id (service data bytes 3-4, little-endian) must be the test vendor or this commissioner's.
private fun verifyVendorId(serviceData: ByteArray): Boolean {
  val vendorId = serviceData[3].toUnsignedInt() or (serviceData[4].toUnsignedInt() shl 8)
  return vendorId == ChipClient.TEST_VENDOR_ID || vendorId == ChipClient.VENDOR_ID
}
