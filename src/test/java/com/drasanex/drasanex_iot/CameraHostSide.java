package com.drasanex.drasanex_iot;

import android.net.Uri;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The camera's and the gallery's part of the QR scanner jobs: a code, as a preview frame and as a picked picture. */
public final class CameraHostSide {
    private CameraHostSide() {
    }

    public static BitMatrix code(String text, BarcodeFormat format, int width, int height) throws Exception {
        return new MultiFormatWriter().encode(text, format, width, height);
    }

    /**
     * An NV21 preview frame (640x480, as the camera shadow reports) that shows the code upright on
     * a portrait screen, centred in the viewfinder's frame.
     */
    public static byte[] frame(android.app.Activity screen, BitMatrix code) {
        int width = 640;
        int height = 480;
        View view = screen.findViewById(R.id.surfaceView);
        android.graphics.Rect rect = ReflectionHelpers.callInstanceMethod(screen.findViewById(R.id.viewfinderView), "getFramingRect");
        int cx = rect.centerX() * height / view.getWidth() - code.getWidth() / 2;
        int cy = rect.centerY() * width / view.getHeight() - code.getHeight() / 2;
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Portrait pixel (height - 1 - y, x) is what the sensor's (x, y) shows once turned upright.
                int px = height - 1 - y - cx;
                int py = x - cy;
                boolean dark = px >= 0 && py >= 0 && px < code.getWidth() && py < code.getHeight() && code.get(px, py);
                data[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return data;
    }

    public static Uri png(String name, BitMatrix code) throws Exception {
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }
}
