package com.drasanex.drasanex_iot;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test per Matter job (JOBS.md 25-33), each through MainActivity's start and the channels. */
@RunWith(RobolectricTestRunner.class)
public class MatterJobsTest {
    static final String SDK = "drasanex_iot_matter_sdk";
    FlutterHost host;

    @After
    public void closeApp() {
        if (host != null && !host.activity.isDestroyed()) {
            host.controller.pause().stop().destroy();
        }
    }

    @Test
    public void platformVersionAndSupport() {
        host = AppJobsTest.start();
        assertEquals("Android " + Build.VERSION.RELEASE, host.call(SDK, "getPlatformVersion", null).value);
        Map<?, ?> required = (Map<?, ?>) host.call(SDK, "getMatterRequiredVersion", null).value;
        assertEquals(26, required.get("requiredApiLevel"));
        assertEquals(35, required.get("currentApiLevel"));
        assertEquals(true, host.call("drasanex/matter_clusters", "isMatterSupported", null).value);
    }
}
