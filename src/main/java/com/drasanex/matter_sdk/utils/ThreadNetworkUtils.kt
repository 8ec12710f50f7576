/*
 * Turns a Thread operational dataset, given as text or bytes, into Matter NetworkCredentials. Text
 * is decoded as hex first, then as Base64 (standard alphabet, then URL-safe). A decoding is
 * accepted only if its bytes form a complete chain of type/length/value entries within the size
 * limit. Accepted datasets are linted, which only logs warnings about missing or wrongly sized
 * well-known entries, and a copy is wrapped into credentials. The text path zeroes its decoded
 * buffer afterwards, and further helpers describe a dataset for debugging or zero the dataset held
 * by credentials.
 */
package com.drasanex.matter_sdk.utils

import android.util.Base64
import chip.devicecontroller.NetworkCredentials
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogW

/**
 * Helpers for building Thread network credentials from an operational dataset (OD).
 */
object ThreadNetworkUtils {

    private const val TAG = "ThreadNetworkUtils"
    /**
     * Caps how many entries getThreadODInfo lists before it stops walking the dataset.
     */
    private const val TLV_PRINT_LIMIT = 64
    /**
     * Upper size bound in bytes, checked by isValidTlvStructure and by the byte-array
     * createThreadCredentials; both also reject an empty array.
     */
    private const val MAX_OD_SIZE = 254

    // Thread TLV type constants
    object TlvType {
        /**
         * Type codes are compared with the first byte of each entry by the lint and info helpers;
         * PSKC is named only by getThreadODInfo and is not checked by the lint.
         */
        const val CHANNEL = 0x00
        const val PAN_ID = 0x01
        const val EXT_PAN_ID = 0x02
        const val NETWORK_NAME = 0x03
        const val PSKC = 0x04
        const val NETWORK_KEY = 0x05
        const val MESH_LOCAL_PREF = 0x07
        const val SECURITY_POLICY = 0x0C
        const val ACTIVE_TIMESTAMP = 0x0E
        const val CHANNEL_MASK = 0x35
    }

    /**
     * Base64 text -> Thread Operational Dataset
     */
    private fun decodeOdBase64Strict(s: String?): ByteArray? {
        // runCatching already absorbs decoder exceptions, so the outer catch only logs and returns
        // null for anything else thrown here.
        return try {
            // Null, empty or whitespace-only input yields null without any decode attempt.
            if (s.isNullOrBlank()) {
                null
            } else {
                val input = s.trim()
                // Standard alphabet first (NO_WRAP)
                val strict = runCatching { Base64.decode(input, Base64.NO_WRAP) }.getOrNull()
                // A failed standard decode gives null here, so the URL-safe alphabet ('-' and '_')
                // is tried next; if that also fails the result is null.
                if (strict != null) {
                    strict
                } else {
                    // Fall back to the URL-safe alphabet
                    runCatching { Base64.decode(input, Base64.URL_SAFE or Base64.NO_WRAP) }.getOrNull()
                }
            }
        } catch (e: Exception) {
            MatterSDKLogW(TAG, "Thread OD Base64 \u89e3\u7801\u5f02\u5e38: ${e.message}")
            null
        }
    }

    /**
     * Decodes two hex digits per byte after removing all whitespace, e.g. "0e 08" becomes 0x0E,
     * 0x08; blank input, an odd digit count or any non-hex character gives null.
     */
    private fun decodeOdHex(s: String?): ByteArray? {
        if (s.isNullOrBlank()) return null
        val cleaned = s.trim().replace("\\s+".toRegex(), "")
        // For example "0e0" is rejected here because the last digit has no partner.
        if (cleaned.length % 2 != 0) return null
        if (!cleaned.matches(Regex("^[0-9a-fA-F]+$"))) return null
        return try {
            // Output byte idx reads characters 2*idx and 2*idx+1; toInt(16) gives 0..255 and
            // toByte wraps values above 127, so "ff" becomes -1.
            ByteArray(cleaned.length / 2) { idx ->
                val i = idx * 2
                cleaned.substring(i, i + 2).toInt(16).toByte()
            }
        } catch (e: Exception) {
            MatterSDKLogW(TAG, "Thread OD HEX \u89e3\u7801\u5931\u8d25: ${e.message}")
            null
        }
    }

    /**
     * Tries HEX first, then Base64; the decoded bytes must form a valid TLV chain.
     */
    private fun decodeOperationalDatasetSmart(raw: String?): ByteArray? {
        // Every hex digit is also a Base64 character, so text whose hex bytes fail the TLV check
        // still gets a Base64 attempt and may be accepted under that reading.
        if (raw.isNullOrBlank()) return null
        
        // 1. HEX
        val hexOd = decodeOdHex(raw)
        if (hexOd != null && isValidTlvStructure(hexOd)) {
            MatterSDKLogD(TAG, "\u6210\u529f\u4ee5 HEX \u683c\u5f0f\u89e3\u7801 Thread OD\uff0c\u957f\u5ea6: ${hexOd.size} bytes")
            return hexOd
        }
        
        // 2. Base64
        val base64Od = decodeOdBase64Strict(raw)
        if (base64Od != null && isValidTlvStructure(base64Od)) {
            MatterSDKLogD(TAG, "\u6210\u529f\u4ee5 Base64 \u683c\u5f0f\u89e3\u7801 Thread OD\uff0c\u957f\u5ea6: ${base64Od.size} bytes")
            return base64Od
        }
        
        // Reached when neither decoding yields a valid chain.
        MatterSDKLogW(TAG, "Thread OD \u89e3\u7801\u5931\u8d25\uff1a\u65e2\u4e0d\u662f\u6709\u6548 HEX\uff0c\u4e5f\u4e0d\u662f\u6709\u6548 Base64\uff0c\u6216 TLV \u7ed3\u6784\u975e\u6cd5")
        return null
    }

    /**
     * Checks that the bytes form a complete chain of type/length/value entries.
     */
    private fun isValidTlvStructure(od: ByteArray): Boolean {
        // Empty arrays and arrays above MAX_OD_SIZE fail before any parsing.
        if (od.isEmpty() || od.size > MAX_OD_SIZE) return false

        var offset = 0
        var tlvCount = 0
        // Each entry is one type byte, one length byte and len value bytes, and the chain is valid
        // only if the entries end exactly at the array's end. Example: 00 03 00 00 0F has len 3,
        // so next = 0+2+3 = 5, which equals the size, and the result is true; with length byte 04,
        // next = 6 > 5 and it fails.
        while (offset < od.size) {
            // A single leftover byte cannot hold a type and a length, so a trailing byte makes the
            // chain invalid.
            if (od.size - offset < 2) {
                return false
            }
            // Masking with 0xFF reads bytes as 0..255, so a length byte 0xFF counts as 255, not
            // -1; the type is read but not checked, so unknown types pass.
            val type = od[offset].toInt() and 0xFF
            val len = od[offset + 1].toInt() and 0xFF

            // Value would run past the end of the buffer
            val next = offset + 2 + len
            if (next > od.size) {
                return false
            }

            // Zero-length entries are only warned about
            if (len == 0) {
                MatterSDKLogW(TAG, "TLV length=0 at offset=$offset (\u4fdd\u6301\u524d\u5411\u517c\u5bb9\uff0c\u4ec5\u8b66\u544a)")
            }

            offset = next
            tlvCount++
        }

        MatterSDKLogD(TAG, "Thread OD \u7ed3\u6784\u9a8c\u8bc1\u901a\u8fc7: size=${od.size}, tlvs=$tlvCount")
        return true
    }

    /**
     * Logs warnings for missing or malformed TLVs without rejecting the dataset.
     */
    private fun lintDatasetNonBlocking(od: ByteArray) {
        // Walks the chain the same way as isValidTlvStructure and records which well-known entries
        // appear; it never throws or returns a result, it only logs.
        var offset = 0
        var hasChannel = false
        var hasPanId = false
        var hasExtPanId = false
        var hasNetworkKey = false
        var hasNetworkName = false
        var hasMeshLocalPref = false
        var hasSecurityPolicy = false
        var hasActiveTimestamp = false
        var hasChannelMask = false

        while (offset < od.size) {
            if (od.size - offset < 2) {
                break
            }
            
            val type = od[offset].toInt() and 0xFF
            val len = od[offset + 1].toInt() and 0xFF
            // The two header bytes are skipped here and the value at the end of the loop body, so
            // the next pass starts on the next type byte.
            offset += 2

            // PAN ID, extended PAN ID, network key, mesh-local prefix and active timestamp count
            // only with exact lengths 2, 8, 16, 8 and 8. Channel, network name, security policy
            // and channel mask count at any length, and other types, PSKC included, are ignored. A
            // duplicate entry just sets the same flag again.
            when (type) {
                TlvType.CHANNEL -> hasChannel = true
                TlvType.PAN_ID -> if (len == 2) hasPanId = true
                TlvType.EXT_PAN_ID -> if (len == 8) hasExtPanId = true
                TlvType.NETWORK_KEY -> if (len == 16) hasNetworkKey = true
                TlvType.NETWORK_NAME -> hasNetworkName = true
                TlvType.MESH_LOCAL_PREF -> if (len == 8) hasMeshLocalPref = true
                TlvType.SECURITY_POLICY -> hasSecurityPolicy = true
                TlvType.ACTIVE_TIMESTAMP -> if (len == 8) hasActiveTimestamp = true
                TlvType.CHANNEL_MASK -> hasChannelMask = true
            }

            offset += len
        }

        // One warning is logged per missing flag, so a dataset holding only a channel entry logs
        // eight warnings.
        if (!hasChannel) MatterSDKLogW(TAG, "Dataset lint: Channel TLV missing")
        if (!hasPanId) MatterSDKLogW(TAG, "Dataset lint: PAN ID missing/len!=2")
        if (!hasExtPanId) MatterSDKLogW(TAG, "Dataset lint: Extended PAN ID missing/len!=8")
        if (!hasNetworkKey) MatterSDKLogW(TAG, "Dataset lint: Network Key missing/len!=16")
        if (!hasNetworkName) MatterSDKLogW(TAG, "Dataset lint: Network Name missing")
        if (!hasMeshLocalPref) MatterSDKLogW(TAG, "Dataset lint: Mesh-Local Prefix missing/len!=8")
        if (!hasSecurityPolicy) MatterSDKLogW(TAG, "Dataset lint: Security Policy missing")
        if (!hasActiveTimestamp) MatterSDKLogW(TAG, "Dataset lint: Active Timestamp missing/len!=8")
        if (!hasChannelMask) MatterSDKLogW(TAG, "Dataset lint: Channel Mask missing")
    }

    /**
     * Creates Thread network credentials from a HEX or Base64 dataset.
     */
    fun createThreadCredentials(raw: String?): NetworkCredentials? {
        // Null, blank or undecodable text, or text failing the TLV check, returns null with an
        // error log instead of throwing.
        val od = decodeOperationalDatasetSmart(raw)
        if (od == null) {
            MatterSDKLogE(TAG, "Thread OD \u89e3\u7801/\u7ed3\u6784\u6821\u9a8c\u5931\u8d25\uff1a\u65e0\u6cd5\u521b\u5efa\u7f51\u7edc\u51ed\u636e")
            return null
        }

        // Exceptions from the lint or from forThread return null, and the finally block zeroes od
        // on success and failure alike.
        return try {
            lintDatasetNonBlocking(od)

            // The credentials receive a copy, so zeroing od afterwards does not touch the array
            // they hold.
            val credentials = NetworkCredentials.forThread(
                NetworkCredentials.ThreadCredentials(od.copyOf())
            )
            MatterSDKLogD(TAG, "\u6210\u529f\u521b\u5efa Thread \u7f51\u7edc\u51ed\u636e")
            credentials
        } catch (e: Exception) {
            MatterSDKLogE(TAG, "\u521b\u5efa Thread \u7f51\u7edc\u51ed\u636e\u5931\u8d25: ${e.message}")
            null
        } finally {
            // Wipe the decoded dataset
            od.fill(0)
        }
    }

    /**
     * Only delegates, so despite its name the input may be hex as well as Base64.
     */
    @Deprecated("\u4f7f\u7528 createThreadCredentials(String) \u66ff\u4ee3\uff0c\u652f\u6301\u667a\u80fd\u89e3\u7801")
    fun createThreadCredentialsBase64(operationalDatasetBase64: String?): NetworkCredentials? =
        createThreadCredentials(operationalDatasetBase64)

    /**
     * Describes the TLV entries of a dataset, for debugging.
     */
    fun getThreadODInfo(od: ByteArray): String {
        // Any exception becomes a message string instead of propagating.
        return try {
            val info = StringBuilder()
            info.appendLine("Thread OD Info (${od.size} bytes):")

            var offset = 0
            var tlvCount = 0

            // Prints up to the first 16 bytes as two lowercase hex digits each, e.g. 0x0E, 0x08
            // give "0e08"; a shorter array is printed whole.
            val previewBytes = od.take(16).joinToString("") { "%02x".format(it) }
            info.appendLine("Preview (first 16 bytes): $previewBytes")

            // Unlike isValidTlvStructure, this walk does not require a valid chain. It stops after
            // TLV_PRINT_LIMIT entries, at a trailing single byte, or once an entry's length runs
            // past the end; that last entry is still listed and counted.
            while (offset < od.size && tlvCount < TLV_PRINT_LIMIT) {
                if (od.size - offset < 2) {
                    break
                }

                val type = od[offset].toInt() and 0xFF
                val len = od[offset + 1].toInt() and 0xFF

                val typeName = when (type) {
                    TlvType.CHANNEL -> "Channel"
                    TlvType.PAN_ID -> "PAN ID"
                    TlvType.EXT_PAN_ID -> "Extended PAN ID"
                    TlvType.NETWORK_NAME -> "Network Name"
                    TlvType.PSKC -> "PSKc"
                    TlvType.NETWORK_KEY -> "Network Key"
                    TlvType.MESH_LOCAL_PREF -> "Mesh-Local Prefix"
                    TlvType.SECURITY_POLICY -> "Security Policy"
                    TlvType.ACTIVE_TIMESTAMP -> "Active Timestamp"
                    TlvType.CHANNEL_MASK -> "Channel Mask"
                    else -> "Unknown(${FormatUtils.formatHex(type)})"
                }

                info.appendLine("  $typeName: type=${FormatUtils.formatHex(type)}, length=$len")

                offset += 2 + len
                tlvCount++

                if (offset > od.size) {
                    break
                }
            }

            info.append("Total TLV entries: $tlvCount")
            // The note is added whenever the walk ended before the end of the array.
            if (offset < od.size) {
                info.append("\n... truncated (\u8d85\u8fc7 $TLV_PRINT_LIMIT \u4e2a TLV)")
            }

            info.toString()
        } catch (e: Exception) {
            "Thread OD Info: \u89e3\u6790\u5931\u8d25 - ${e.message}"
        }
    }

    /**
     * Whether the text decodes (HEX or Base64) to a structurally valid dataset.
     */
    fun isValidOperationalDataset(operationalDatasetRaw: String?): Boolean {
        // Runs the same hex-then-Base64 decoding and TLV check as createThreadCredentials(String),
        // without linting or building credentials.
        return decodeOperationalDatasetSmart(operationalDatasetRaw) != null
    }

    /**
     * Zeroes the dataset held by the credentials.
     */
    fun secureCleanup(networkCredentials: NetworkCredentials?) {
        // Null credentials, missing thread credentials or a null dataset make this a no-op, and
        // exceptions are logged as warnings rather than rethrown.
        try {
            networkCredentials?.threadCredentials?.operationalDataset?.let {
                it.fill(0)
                MatterSDKLogD(TAG, "\u5df2\u5b89\u5168\u6e05\u7406 Thread OD \u6570\u636e")
            }
        } catch (e: Exception) {
            MatterSDKLogW(TAG, "\u6e05\u7406 Thread \u51ed\u636e\u65f6\u53d1\u751f\u5f02\u5e38: ${e.message}")
        }
    }

    /**
     * Creates Thread network credentials from raw dataset bytes.
     * @param od Thread Operational Dataset bytes
     * @throws IllegalArgumentException if the size is not 1..254 or the TLV chain is invalid
     */
    fun createThreadCredentials(od: ByteArray): NetworkCredentials {
        // Unlike the text overload, this one throws IllegalArgumentException and never returns
        // null. isValidTlvStructure repeats this size check, so this check only adds the more
        // specific message.
        if (od.isEmpty() || od.size > MAX_OD_SIZE) {
            val error = "THREAD_OD_INVALID: size=${od.size} (must be 1..${MAX_OD_SIZE})"
            throw IllegalArgumentException(error)
        }

        if (!isValidTlvStructure(od)) {
            throw IllegalArgumentException("THREAD_OD_INVALID: TLV structure validation failed")
        }

        // Lint warnings never block creation.
        lintDatasetNonBlocking(od)

        MatterSDKLogD(TAG, "\u4f7f\u7528\u5b57\u8282\u6570\u7ec4\u521b\u5efa Thread \u51ed\u636e\uff0c\u957f\u5ea6: ${od.size} bytes")

        // Defensive copy so later changes to the caller's array don't leak in
        val credentials = NetworkCredentials.forThread(
            NetworkCredentials.ThreadCredentials(od.copyOf())
        )
        MatterSDKLogD(TAG, "\u6210\u529f\u521b\u5efa Thread \u7f51\u7edc\u51ed\u636e")
        // The caller's array is not zeroed here, unlike the decoded buffer in the text overload.
        return credentials
    }
}
