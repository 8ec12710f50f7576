/*
 * Looks for one commissionable node over BLE and turns its advertisement into a CHIPDeviceInfo.
 * startDiscover first adjusts the discriminator for the scan filter and hands it to a fresh
 * BluetoothManager. It then pulls the service data keyed by CHIP_PARCEL_UUID from the scan record
 * and decodes it with parseServiceData. Each missing or unparsable stage logs a warning and
 * returns null. A BleScanCancelledException is rethrown to the caller after an optional log.
 */
package com.drasanex.matter_sdk.matter.discover

import android.os.ParcelUuid
import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import com.drasanex.matter_sdk.matter.bluetooth.BleScanCancelReason
import com.drasanex.matter_sdk.matter.bluetooth.BleScanCancelledException
import com.drasanex.matter_sdk.matter.bluetooth.BluetoothManager
import com.drasanex.matter_sdk.utils.toUnsignedInt
import java.util.UUID

class DiscoverCommissionableNodesByBle {

    /**
     * Returns null, not an exception, for a missing scan result, record, service data or parse.
     * The vendor, product and discriminator come from the advertisement, not from the arguments.
     */
    suspend fun startDiscover(
        discriminator: Int,
        isShortDiscriminator: Boolean
    ): CHIPDeviceInfo? {
        // Mask to 12-bit for comparison
        val disc12 = discriminator and 0xFFF
        // When isShortDiscriminator is true, the caller passes a 4-bit short discriminator
        // zero-padded to 12-bit (e.g. 0x7). Re-shift to full 12-bit (0x700) for the
        // underlying 12-bit filter in BluetoothManager.
        val bleDiscriminator = if (isShortDiscriminator && disc12 in 0..0xF) {
            (discriminator and 0xF) shl 8
        } else {
            // This branch covers a non-short request, or a short one whose value exceeds 0xF. The
            // original argument passes through unmasked, not disc12.
            discriminator
        }

        try {
            // A new manager is built on every call, so no scan state carries over between
            // discoveries.
            val bluetoothManager = BluetoothManager()
            val scanResult = bluetoothManager.getBluetoothResult(bleDiscriminator, isShortDiscriminator)

            if (scanResult == null) {
                MatterSDKLogW(TAG, "startDiscover: scanResult is null (disc=%d, effDisc=%d, short=%s)", discriminator, bleDiscriminator, isShortDiscriminator.toString())
                return null
            }

            val scanRecord = scanResult.scanRecord
            if (scanRecord == null) {
                MatterSDKLogW(TAG, "startDiscover: scanRecord is null (addr=%s)", scanResult.device?.address ?: "unknown")
                return null
            }

            // Only the service data entry keyed by CHIP_PARCEL_UUID is read; data under other
            // UUIDs in the same record is ignored.
            val serviceData = scanRecord.getServiceData(CHIP_PARCEL_UUID)
            if (serviceData == null) {
                MatterSDKLogW(TAG, "startDiscover: CHIP serviceData is null (addr=%s, disc=%d, effDisc=%d, short=%s)", scanResult.device?.address ?: "unknown", discriminator, bleDiscriminator, isShortDiscriminator.toString())
                return null
            }

            val parsed = parseServiceData(serviceData)
            if (parsed == null) {
                MatterSDKLogW(TAG, "startDiscover: unable to parse CHIP serviceData (len=%d, addr=%s)", serviceData.size, scanResult.device?.address ?: "unknown")
                return null
            }

            // A mismatch is only logged, and the device found is still returned.
            if (isShortDiscriminator) {
                // Example: requested short 0x7 became 0x700, so the expected value is 7; an
                // advertised 0xF34 gives actual 0xF.
                val expectedShort = (bleDiscriminator ushr 8) and 0xF
                val actualShort = (parsed.discriminator ushr 8) and 0xF
                if (expectedShort != actualShort) {
                    MatterSDKLogW(TAG, "startDiscover: short discriminator mismatch (expected=%d, actual=%d, addr=%s)", expectedShort, actualShort, scanResult.device?.address ?: "unknown")
                }
            }

            MatterSDKLogI(TAG, "startDiscover: found via BLE addr=%s rssi=%d disc=0x%03X advVer=%d vid=0x%04X pid=0x%04X flags=0x%02X len=%d", 
                scanResult.device?.address ?: "unknown",
                scanResult.rssi,
                parsed.discriminator,
                parsed.advVersion,
                parsed.vendorId,
                parsed.productId,
                parsed.flags,
                serviceData.size
            )

            // advVersion and flags are logged above but not passed into the result.
            return CHIPDeviceInfo(parsed.vendorId, parsed.productId, parsed.discriminator)
        } catch (e: BleScanCancelledException) {
            when (e.reason) {
                BleScanCancelReason.PREEMPTED -> MatterSDKLogW(
                    TAG,
                    "startDiscover: BLE scan preempted, preserve cancellation for owner handling (disc=%d, effDisc=%d, short=%s)",
                    discriminator,
                    bleDiscriminator,
                    isShortDiscriminator.toString()
                )
                else -> {}
            }
            // Every cancellation reason is rethrown, not only PREEMPTED, so the caller decides how
            // to handle it. Other exception types are not caught here.
            throw e
        }
    }

    companion object {
        const val TAG = "DiscoverCommissionableNodesByBle"

        private const val CHIP_UUID = "0000FFF6-0000-1000-8000-00805F9B34FB"
        /**
         * Wrapped once as a ParcelUuid because getServiceData looks up entries by that type.
         */
        internal val CHIP_PARCEL_UUID = ParcelUuid(UUID.fromString(CHIP_UUID))

        /**
         * Parse CHIP BLE discovery service data (supports short + long payloads).
         *
         * Byte layout (little-endian):
         * - byte 0: must be 0
         * - bytes 1-2: discriminator (lower 12 bits), advVersion (upper 4 bits of byte 2)
         * - bytes 3-4: vendorId (optional)
         * - bytes 5-6: productId (optional)
         * - byte 7: commissioningMode/flags (optional)
         */
        @JvmStatic
        internal fun parseServiceData(serviceData: ByteArray): ChipBleServiceData? {
            // Three bytes is the least that holds the header and the full discriminator.
            if (serviceData.size < 3) return null

            val header = serviceData[0].toUnsignedInt()
            if (header != 0) return null

            // Example: bytes 00 34 1F give discriminator 0x34 | (0xF shl 8) = 0xF34. The high
            // nibble of byte 2 is left for advVersion, which is 1 here.
            val discriminator = serviceData[1].toUnsignedInt() or ((serviceData[2].toUnsignedInt() and 0x0F) shl 8)
            val advVersion = (serviceData[2].toUnsignedInt() ushr 4) and 0x0F
            // Both bytes must be present. A 4-byte payload leaves vendorId 0 and ignores byte 3,
            // and bytes 34 12 give 0x1234.
            val vendorId = if (serviceData.size >= 5) {
                serviceData[3].toUnsignedInt() or (serviceData[4].toUnsignedInt() shl 8)
            } else {
                0
            }
            val productId = if (serviceData.size >= 7) {
                serviceData[5].toUnsignedInt() or (serviceData[6].toUnsignedInt() shl 8)
            } else {
                0
            }
            // Shorter payloads default every absent optional field to 0, so 0 cannot be told apart
            // from "not advertised".
            val commissioningMode = if (serviceData.size >= 8) {
                serviceData[7].toUnsignedInt()
            } else {
                0
            }

            return ChipBleServiceData(
                discriminator = discriminator,
                advVersion = advVersion,
                vendorId = vendorId,
                productId = productId,
                flags = commissioningMode
            )
        }

        /**
         * Holds the decoded fields. flags carries the byte-7 value, which is named
         * commissioningMode inside the parser.
         */
        data class ChipBleServiceData(
            val discriminator: Int,
            val advVersion: Int,
            val vendorId: Int,
            val productId: Int,
            val flags: Int
        )
    }
}
