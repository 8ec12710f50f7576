package com.drasanex.drasanex_iot;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The device's part Robolectric lacks: a network's signal level computed from its RSSI, as Android does (Robolectric
 * gives every network one set level); robolectric.properties sets it.
 */
@Implements(WifiManager.class)
public class DeviceWifiManager extends ShadowWifiManager {
    @Implementation
    protected static int calculateSignalLevel(int rssi, int numLevels) {
        return rssi <= -100 ? 0 : rssi >= -55 ? numLevels - 1 : (rssi + 100) * (numLevels - 1) / 45;
    }
}
