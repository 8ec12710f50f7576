/*
 * Integer codes for a light device's kind of control, valued 0, 1, 2 and 4, with NONE given 3
 * between them.
 */
package com.drasanex.drasanex_iot.shortcut;

public class LightControlDeviceType {
    /**
     * dimmer
     */
    public final static int LightControlDeviceTypeBrightness = 0;
    /**
     * ct
     */
    public final static int LightControlDeviceTypeCT = 1;
    /**
     * rgb
     */
    public final static int LightControlDeviceTypeRGB = 2;
    /**
     * rgb no ct
     */
    public final static int LightControlDeviceTypeRGBWithoutCT = 4;

    public final static int NONE = 3;
}
