package com.drasanex.drasanex_iot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.drasanex.drasanex_iot.music.RecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test per app job, each through MainActivity's start and the channels. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /** Android's part first: binding RecordingService (MicStreamPlugin does on attach) hands back its binder. */
    static FlutterHost start() {
        ComponentName recording = new ComponentName(RuntimeEnvironment.getApplication(), RecordingService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(recording,
                Robolectric.setupService(RecordingService.class).onBind(new Intent()));
        return FlutterHost.start();
    }

    @Test
    public void lazyInitLocationAndWifiSetting() {
        FlutterHost host = start();
        assertEquals(false, host.call("com.drasanex.drasanex_iot.iot.lazy_init", "isTablet", null).value);

        LocationManager lm = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(true, host.call("plugins.drasanex_iot.drasanex/location", "isLocationAvailable", null).value);

        assertEquals("goneWifiSetting", host.call("com.drasanex.drasanex_iot.wifi_setting", "wifiSetting", null).value);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
    }
}
