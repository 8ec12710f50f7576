/*
 * Tests of the app's error paths and branches under Robolectric. Several tests start the app
 * through FlutterHost and call its channels as Dart would, then check the reply and what the app
 * left behind: a notification, a toast, a pinned shortcut or a started service. The rest call
 * SSLSocketClient, DevEnvironment and DimmerDialogActivity directly. closeApp ends the activity
 * after each test that stored a host.
 */
package com.drasanex.drasanex_iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.view.View;

import com.drasanex.drasanex_iot.retrofit.SSLSocketClient;
import com.drasanex.drasanex_iot.shortcut.ui.DimmerDialogActivity;
import com.drasanex.drasanex_iot.utils.DevEnvironment;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;

/** The rules the app jobs rest on: error paths and branches. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    /**
     * Only tests that start the app assign this, so that closeApp can end the activity after them.
     */
    FlutterHost host;

    @After
    public void closeApp() {
        // Tests that never start the app leave host null.
        if (host != null) {
            host.close();
        }
    }

    /** A failed download answers the HTTP code and clears the notification; no token means no Authorization header. */
    @Test
    public void failedDownload() throws Exception {
        // The server gets an empty temporary directory, so it has nothing to serve for the
        // requested apk and the download is expected to fail with 404.
        CloudServer cloud = new CloudServer(0, Files.createTempDirectory("empty").toFile()).asHttpProxy();
        try {
            host = FlutterHost.start();
            // The download answers asynchronously, so call's single looper idle is not enough;
            // await keeps stepping the looper for up to 10 s of real time.
            FlutterHost.Reply reply = host.await(host.call("com.drasanex.drasanex_iot.app_install", "installApk",
                    Map.of("url", "http://updates.devsite.example/missing.apk")), 10000);
            assertEquals("404", reply.code);
            NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNull(shadowOf(nm).getNotification(AppUpgradeNotification.currentNotificationId));
            // The recorded request shows authorization=null because no token was stored before the
            // call.
            assertEquals(List.of("GET http://updates.devsite.example/missing.apk authorization=null "), cloud.received);
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running for
            // later tests.
            cloud.stop();
        }
    }

    /** Develop mode's TLS trusts the bundled development CA on top of the system's. */
    @Test
    public void developModeTrustsBundledCa() {
        X509TrustManager trust = SSLSocketClient.createAdditionalCertsSSLSocketFactory().getTrustManager();
        boolean found = false;
        for (X509Certificate issuer : trust.getAcceptedIssuers()) {
            // The |= keeps found true once any issuer matches; the subject must equal the RFC 2253
            // name exactly.
            found |= issuer.getSubjectX500Principal().getName().equals("CN=Drasanex Development CA");
        }
        assertTrue(found);
    }

    /** Production TLS checks the server's certificate against the host that was asked for. */
    @Test
    public void productionModeVerifiesRequestedHost() throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(getClass().getResourceAsStream("/tls/api.vendor.example.pem"));
        // The proxy session returns the loaded certificate only for getPeerCertificates and null
        // for every other method.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificates") ? new Certificate[]{cert} : null);
        HostnameVerifier verifier = SSLSocketClient.getHostnameVerifier();
        assertTrue(verifier.verify("api.vendor.example", session));
        // The same certificate must be rejected for a host it was not issued for.
        assertFalse(verifier.verify("api-stage.vendor.example", session));
    }

    @Test
    public void environmentSelectsHost() {
        String[] expected = {"http://api-dev.devsite.example", "http://api-test.devsite.example",
                "https://api-stage.vendor.example", "https://api.vendor.example", "https://api.vendor.example"};
        // Stored values 0 to 3 select dev, test, stage and production in that order; 9 lies
        // outside that range and is expected to fall back to the production host.
        long[] stored = {0, 1, 2, 3, 9};
        for (int i = 0; i < stored.length; i++) {
            // putLong matches how the Flutter shared_preferences plugin stores ints, and commit
            // writes synchronously so the next line reads the new value.
            RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    .edit().putLong("flutter.develop_environment", stored[i]).commit();
            assertEquals(expected[i] + "/apis/iot/v1", DevEnvironment.getBaseUrl());
            assertEquals(expected[i] + "/apis/iot/v2", DevEnvironment.getBaseUrlV2());
        }
    }

    @Test
    public void dimmerBarsFollowRgbCtSupport() {
        // Control type and colour-temperature bounds are passed as strings.
        Intent intent = new Intent().putExtra("com.drasanex.iot.shortcut.device_control_type", "2")
                .putExtra("com.drasanex.iot.shortcut.min_ct", "2700").putExtra("com.drasanex.iot.shortcut.max_ct", "6500");
        // A copy of the base intent with CT support turned off.
        DimmerDialogActivity noCt = Robolectric.buildActivity(DimmerDialogActivity.class,
                new Intent(intent).putExtra("com.drasanex.iot.shortcut.device_rgb_support_ct", false)).setup().get();
        assertEquals(View.GONE, noCt.findViewById(R.id.ct_seek_bar).getVisibility());
        assertEquals(View.VISIBLE, noCt.findViewById(R.id.color_seek_bar).getVisibility());
        // This intent carries no CT-support extra at all, yet the CT bar is expected to show, so a
        // missing flag counts as support.
        DimmerDialogActivity withCt = Robolectric.buildActivity(DimmerDialogActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, withCt.findViewById(R.id.ct_seek_bar).getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletLockedToLandscape() {
        host = FlutterHost.start();
        // The large qualifier makes isTablet answer true, and the activity then requests
        // landscape.
        assertEquals(true, host.call("com.drasanex.drasanex_iot.iot.lazy_init", "isTablet", null).value);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
    }

    @Test
    public void pinUnsupportedShowsToast() {
        host = FlutterHost.start();
        ShortcutManager sm = host.activity.getSystemService(ShortcutManager.class);
        // This must be set before the call, since the app checks support when addShortcut runs.
        shadowOf(sm).setIsRequestPinShortcutSupported(false);
        host.call("com.drasanex.drasanex_iot.short_cut", "addShortcut", ShortcutJobsTest.args("toggle", "n1", "0"));
        assertEquals("This launcher does not support pinned shortcuts", ShadowToast.getTextOfLatestToast());
        assertTrue(sm.getPinnedShortcuts().isEmpty());
    }

    @Test
    public void wifiListDeniedAndNetworkNotAdded() {
        host = FlutterHost.start();
        String wifi = "plugins.drasanex_iot.drasanex/wifi";
        // The reply stays pending while the location prompt is open; only the denial below
        // completes it with no_permission.
        FlutterHost.Reply list = host.call(wifi, "list", Map.of("key", ""));
        FlutterHost.answerPermissions(host.activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("no_permission", list.code);
        // After this, adding the network fails, and connection answers 0.
        shadowOf((android.net.wifi.WifiManager) host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setAddNetworkFailure();
        assertEquals(0, host.call(wifi, "connection", Map.of("ssid", "Guest", "password", "")).value);
    }

    @Test
    public void socketServiceNotStartedTwice() {
        host = FlutterHost.start();
        // A running-service record for LocalAudioSocketService makes the app see the service as
        // already running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.activity, LocalAudioSocketService.class);
        shadowOf((ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        host.call("com.drasanex.iot.local_audio_socket_permission", "startSocketService", null);
        // No start of the service is expected after the call, because it already runs.
        assertNull(AppJobsTest.nextService(true, LocalAudioSocketService.class));
    }
}
