/*
 * Converts between pixels and dp, and decodes a barcode from an image file. The decoder first
 * reads only the image bounds and downsamples large images by a power of two. It then hands the
 * ARGB pixels to zxing's MultiFormatReader and reports the text or the failure to an
 * AnalyzeCallback on the calling thread.
 */
package com.drasanex.iot.qrscan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class CodeUtils {
    /** Longest side, in pixels, an image is scaled down to before decoding. */
    private static final int MAX_DECODE_SIZE = 1024;

    private CodeUtils() {
    }

    /**
     * Gets exactly one call per analyzeBitmap, either success or failure.
     */
    public interface AnalyzeCallback {
        /**
         * Receives the downsampled bitmap that was decoded, not the file at full size.
         */
        void onAnalyzeSuccess(Bitmap mBitmap, String result);

        void onAnalyzeFailed();
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest dp. For example, 1921
     * px at density 3 gives 640.83 + 0.5, which truncates to 641.
     */
    public static int px2dip(Context context, float pxValue) {
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Rounds the same way: 2 dp at density 2.75 is 5.5 + 0.5, which gives 6 px.
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Decodes the barcode in the image file at path (any format zxing reads) and hands the text,
     * or the failure, to the callback.
     */
    public static void analyzeBitmap(String path, AnalyzeCallback analyzeCallback) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels. If the file
        // cannot be read, BitmapFactory sets both to -1, so the loop below does not run.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side fits. For 4000x3000: 4000/1 and 4000/2
        // exceed 1024, and 4000/4 = 1000 stops the loop at 4.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A null result means the file could not be decoded as an image, which is reported as a
        // failed analysis.
        if (bitmap == null) {
            analyzeCallback.onAnalyzeFailed();
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, in the row-major layout that RGBLuminanceSource expects.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // No POSSIBLE_FORMATS hint is set, so the reader tries every format it supports.
        // TRY_HARDER trades speed for accuracy on a still image.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            analyzeCallback.onAnalyzeSuccess(bitmap, result.getText());
        } catch (ReaderException e) {
            analyzeCallback.onAnalyzeFailed();
        }
    }
}
