package com.drasanex.iot.qrscan.camera;

/**
 * How the scanner treats the torch. AUTO offers the torch button while the ambient light is below
 * CaptureHelper's tooDarkLux, and hides it again once the light reaches brightEnoughLux.
 */
public enum FrontLightMode {
    AUTO
}
