package com.drasanex.matter_sdk.matter

import java.security.GeneralSecurityException
import java.security.PublicKey
import java.security.interfaces.ECPublicKey

/**
 * Utility class for performing cryptographic operations related to Matter (CHIP) protocol.
 *
 * This object provides methods to extract the uncompressed public key from an Elliptic Curve (EC) public key.
 */
object MatterCryptoUtil {

    /**
     * Returns the uncompressed encoded public key (0x04 || X || Y) from an ECPublicKey.
     *
     * @param publicKey The public key to convert.
     * @return The uncompressed encoded public key as a ByteArray.
     * @throws GeneralSecurityException if the [publicKey] is not an ECPublicKey or if the coordinate size exceeds the allowed limit.
     */
    fun getUncompressedPublicKey(publicKey: PublicKey): ByteArray {
        val ecPublicKey = publicKey as? ECPublicKey
            ?: throw GeneralSecurityException("Not an EC public key")

        val point = ecPublicKey.w
        // Rounds the field size up to whole bytes. A 256-bit field gives 32, so the encoding is 1
        // + 2 * 32 = 65 bytes.
        var coordinateSize = (ecPublicKey.params.curve.field.fieldSize + 7) / 8

        // Convert X and Y coordinates to byte arrays, trimming leading zeros
        val x = trimLeadingZeros(point.affineX.toByteArray())
        val y = trimLeadingZeros(point.affineY.toByteArray())

        // Ensure the coordinate size is not exceeded
        if (x.size > coordinateSize || y.size > coordinateSize) {
            throw GeneralSecurityException("EC point coordinate too large")
        }

        val encoded = ByteArray(1 + coordinateSize * 2)
        encoded[0] = 0x04.toByte() // Uncompressed point indicator

        // Right-aligns each coordinate in its slot so shorter values are zero-padded on the left.
        // X fills bytes 1..coordinateSize, and Y fills the next coordinateSize bytes.
        System.arraycopy(x, 0, encoded, 1 + coordinateSize - x.size, x.size)
        System.arraycopy(y, 0, encoded, 1 + coordinateSize * 2 - y.size, y.size)

        return encoded
    }

    /**
     * Removes leading zeros from a byte array, which is necessary when converting
     * large integers (like X or Y coordinates) to fixed-size byte arrays.
     * At least one byte is always kept.
     *
     * @param bytes The byte array potentially containing leading zeros.
     * @return The byte array with leading zeros removed.
     */
    private fun trimLeadingZeros(bytes: ByteArray): ByteArray {
        var start = 0
        // Stops before the last byte, so a zero value still yields one byte.
        while (start < bytes.size - 1 && bytes[start] == 0.toByte()) {
            start++
        }
        return bytes.copyOfRange(start, bytes.size)
    }
}
