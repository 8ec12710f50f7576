package com.drasanex.drasanex_iot;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * The device's part Robolectric lacks: the Visualizer's capture size range (a phone's usual 128..1024) and its
 * maximum capture rate (20 Hz, in mHz); robolectric.properties sets it.
 */
@Implements(Visualizer.class)
public class RangedVisualizer extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
