/*
 * Holds two fixed format sets for the scanner. One is the 1-D product and industrial codes and the
 * other holds only QR codes. Each is an EnumSet behind an unmodifiable wrapper, so callers share
 * the sets but cannot change them.
 */
package com.drasanex.iot.qrscan;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * The format sets the scanner decodes, handed to CaptureHelper.decodeFormats.
 */
public final class DecodeFormatManager {
    /** Product and industrial 1-D barcodes. */
    public static final Collection<BarcodeFormat> ONE_D_FORMATS = Collections.unmodifiableSet(EnumSet.of(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));

    /**
     * Holds QR_CODE alone, so a scan given this set ignores every 1-D format.
     */
    public static final Collection<BarcodeFormat> QR_CODE_FORMATS =
            Collections.unmodifiableSet(EnumSet.of(BarcodeFormat.QR_CODE));

    /**
     * Not instantiable; only the static sets are meant to be used.
     */
    private DecodeFormatManager() {
    }
}
