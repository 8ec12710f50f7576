/*
 * Runs each platform job of the app under Robolectric. Every test starts the activity through
 * FlutterHost, calls a method channel by name and checks the reply. It answers permission requests
 * or feeds shadowed system services where a job needs them. A Reply from host.call can be filled
 * later, after answerPermissions, a broadcast, idle or await, so several tests assert on it only
 * after that step. closeApp closes the shared host after each test, and nextService and grant are
 * helpers over the application's shadow.
 */
package com.drasanex.drasanex_iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.media.audiofx.Visualizer;
import android.provider.Settings;

import com.drasanex.drasanex_iot.music.MicStreamPlugin;
import com.drasanex.drasanex_iot.music.RecordingService;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.cloud.CloudServer;

/** One test per app job, each through MainActivity's start and the channels. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Set by each test. It stays null in a test that fails before starting the host, which
     * closeApp allows for.
     */
    FlutterHost host;

    @After
    public void closeApp() {
        // Runs even after a failed assertion, so no activity or engine leaks into the next test.
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void lazyInit() {
        host = FlutterHost.start();
        assertEquals("ok", host.call("com.drasanex.drasanex_iot.iot.lazy_init", "initThirdSDK", null).value);
        // The default Robolectric device is expected to report a phone, not a tablet.
        assertEquals(false, host.call("com.drasanex.drasanex_iot.iot.lazy_init", "isTablet", null).value);
    }

    @Test
    public void location() {
        host = FlutterHost.start();
        LocationManager lm = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is on, yet the job reports location as available, so one
        // enabled provider is enough.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(true, host.call("plugins.drasanex_iot.drasanex/location", "isLocationAvailable", null).value);
    }

    @Test
    public void wifi() throws Exception {
        host = FlutterHost.start();
        WifiManager wm = (WifiManager) host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setRssi(-45);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wm).setConnectionInfo(info);
        String wifi = "plugins.drasanex_iot.drasanex/wifi";
        assertEquals("Home", host.call(wifi, "ssid", null).value);
        // The handler is expected to map RSSI -45 to level 3, and -90 to level 1 in the scan list
        // below.
        assertEquals(3, host.call(wifi, "level", null).value);
        assertEquals("192.168.1.23", host.call(wifi, "ip", null).value);

        ScanResult office = new ScanResult();
        office.SSID = "Office-5G";
        office.level = -90;
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        home.level = -45;
        shadowOf(wm).setScanResults(List.of(office, home));
        // The key filters by name, so only Office-5G may come back, and with level 1. The reply
        // stays empty until the location permission is answered.
        FlutterHost.Reply list = host.call(wifi, "list", Map.of("key", "Office"));
        // Fine location must be requested before the scan list is returned.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        FlutterHost.answerPermissions(host.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(Map.of("ssid", "Office-5G", "level", 1)), list.value);

        FlutterHost.Reply connection = host.call(wifi, "connection", Map.of("ssid", "Office-5G", "password", "secret"));
        // A connection request does not answer at once; the reply waits for a network state
        // broadcast.
        assertEquals("pending", connection.kind);
        // The SSID must already match before the CONNECTED broadcast, or the handler would not see
        // the target network.
        shadowOf(info).setSSID("Office-5G");
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        host.activity.sendBroadcast(connected);
        // Runs the main looper so the broadcast reaches its receiver and the reply is filled.
        host.idle();
        assertEquals(1, connection.value);
    }

    @Test
    public void wifiSetting() {
        host = FlutterHost.start();
        assertEquals("goneWifiSetting", host.call("com.drasanex.drasanex_iot.wifi_setting", "wifiSetting", null).value);
        // The job opens the system Wi-Fi settings screen and answers with a fixed string.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    /** Also job 1's end: MainActivity.onDestroy clears the upgrade notification. */
    @Test
    public void appInstallThenOnDestroyClearsNotification() throws Exception {
        File files = Files.createTempDirectory("updates").toFile();
        // Writes four bytes, so the downloaded file must also be 4 bytes long.
        Files.write(new File(files, "app.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        // The finally block stops this server even if an assertion fails.
        CloudServer server = new CloudServer(0, files).asHttpProxy();
        try {
            host = FlutterHost.start();
            FlutterHost.Reply reply = host.call("com.drasanex.drasanex_iot.app_install", "installApk",
                    Map.of("url", "http://updates.devsite.example/app.apk"));
            // The download runs off the main thread, so the reply is awaited for up to 10000 ms.
            host.await(reply, 10000);
            assertEquals("success", reply.kind);
            // The reply value is the saved file's path, and its length matches the four bytes
            // served.
            assertEquals(4, new File((String) reply.value).length());
            NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // The upgrade notification must show full progress; android.progress is the extra that
            // holds a notification's progress value.
            assertEquals(100, shadowOf(nm).getNotification(AppUpgradeNotification.currentNotificationId).extras.getInt("android.progress"));
            Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The installer is given a content Uri, not a file path.
            assertEquals("content", installer.getData().getScheme());

            // Destroying the activity must remove the upgrade notification.
            host.controller.pause().stop().destroy();
            assertNull(shadowOf(nm).getNotification(AppUpgradeNotification.currentNotificationId));
        } finally {
            server.stop();
        }
    }

    @Test
    public void channelInfo() {
        host = FlutterHost.start();
        assertEquals("official", host.call("com.drasanex.drasanex_iot.channel_info", "getChannel", null).value);
    }

    @Test
    public void harmonyOS() {
        host = FlutterHost.start();
        assertEquals(false, host.call("com.drasanex.drasanex_iot.harmony_os", "isHarmonyOS", null).value);
    }

    @Test
    public void commonPlugin() {
        host = FlutterHost.start();
        // The app's own package counts as installed; a package name not on the device does not.
        assertEquals(true, host.call("com.drasanex.fluid.utils", "isPackageInstalled", Map.of("packageName", "com.drasanex.drasanex_iot")).value);
        assertEquals(false, host.call("com.drasanex.fluid.utils", "isPackageInstalled", Map.of("packageName", "com.example.absent")).value);
    }

    @Test
    public void bluetoothPermission() {
        host = FlutterHost.start();
        String channel = "com.drasanex.iot.bluetooth_permission";
        FlutterHost.Reply granted = host.call(channel, "requestPermissions", null);
        String[] asked = shadowOf(host.activity).getLastRequestedPermission().requestedPermissions;
        // Three results, all granted, answer the request with true.
        FlutterHost.answerPermissions(host.activity, asked, new int[]{0, 0, 0});
        assertEquals(true, granted.value);
        FlutterHost.Reply denied = host.call(channel, "requestPermissions", null);
        // The same three permissions with one denied make the whole request false.
        FlutterHost.answerPermissions(host.activity, asked, new int[]{0, PackageManager.PERMISSION_DENIED, 0});
        assertEquals(false, denied.value);
    }

    @Test
    public void mediaPermission() {
        host = FlutterHost.start();
        String channel = "com.drasanex.iot.media_permission";
        // Granted beforehand, so imageAndVideo answers true without a permission request.
        grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals(true, host.call(channel, "imageAndVideo", null).value);
        FlutterHost.Reply audio = host.call(channel, "audio", null);
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Audio is requested on its own, and a denial answers false.
        FlutterHost.answerPermissions(host.activity, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, audio.value);
        FlutterHost.Reply storage = host.call(channel, "storage", null);
        // The names array holds three nulls, yet three granted results still make storage answer
        // true.
        FlutterHost.answerPermissions(host.activity, new String[3], new int[]{0, 0, 0});
        assertEquals(true, storage.value);
    }

    @Test
    public void localAudioSocketService() {
        host = FlutterHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // A success reply with no value prints as "success null".
        assertEquals("success null", host.call("com.drasanex.iot.local_audio_socket_permission", "startSocketService", null).toString());
        Intent started = nextService(true, LocalAudioSocketService.class);
        // Builds the service from the intent the job started and runs its start command. That is
        // where it goes to the foreground with notification id 10.
        LocalAudioSocketService service = Robolectric.buildService(LocalAudioSocketService.class, started).create().startCommand(0, 1).get();
        assertEquals(10, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        // The stop call is made while ActivityManager lists the service as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertEquals("success null", host.call("com.drasanex.iot.local_audio_socket_permission", "stopSocketService", null).toString());
        // A stop intent for the service must follow.
        assertNotNull(nextService(false, LocalAudioSocketService.class));
    }

    @Test
    public void micStreamAndFftCapture() throws Exception {
        host = FlutterHost.start();
        grant(Manifest.permission.RECORD_AUDIO);
        // Each read sleeps 5 ms, fills the buffer with 1000 and reports it full, so every block
        // sent to Dart holds only 1000s.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        // Listens on the event channel so that blocks arriving on it collect in host.events.
        host.messenger.listenFromDart("drasanex/audio_data_channel", null);
        String channel = "drasanex/audio_recorder_plugin";
        assertEquals("success", host.call(channel, "start", Map.of("sampleRate", 16000, "blockSize", 640)).kind);
        Intent recording = nextService(true, RecordingService.class);
        assertNotNull(shadowOf(Robolectric.buildService(RecordingService.class, recording).create().startCommand(0, 1).get())
                .getLastForegroundNotification().getSmallIcon());
        // Polls for up to 5 seconds, idling the looper so events posted from the recording thread
        // are delivered.
        long end = System.currentTimeMillis() + 5000;
        while (host.events.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            host.idle();
        }
        assertEquals("success", host.call(channel, "stop", null).kind);
        List<?> block = (List<?>) host.events.get(0);
        // One event carries exactly one block of blockSize samples.
        assertEquals(640, block.size());
        assertEquals(1000, ((Number) block.get(0)).intValue());

        assertEquals("success null", host.call(channel, "startCaptureAudio", null).toString());
        // The visualizer is a private field, so it is read through reflection on the registered
        // plugin instance.
        Field field = MicStreamPlugin.class.getDeclaredField("visualizer");
        field.setAccessible(true);
        Visualizer visualizer = (Visualizer) field.get(host.activity.getFlutterEngine().getPlugins().get(MicStreamPlugin.class));
        // The plugin is expected to set the largest capture size the platform allows.
        assertEquals(Visualizer.getCaptureSizeRange()[1], visualizer.getCaptureSize());
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            // Visualizer reports its sampling rate in milliHertz, so this is 44100 Hz.
            @Override public int getSamplingRate() { return 44100000; }
            @Override public int getFft(byte[] fft) { Arrays.fill(fft, (byte) 10); return Visualizer.SUCCESS; }
        });
        shadowOf(visualizer).triggerDataCapture();
        host.idle();
        // The most recent call from the platform to Dart must carry the FFT.
        MethodCall capture = host.calls.get(host.calls.size() - 1);
        assertEquals("onCaptureFftData", capture.method);
        assertEquals(visualizer.getCaptureSize(), ((byte[]) capture.argument("fft")).length);
        int half = visualizer.getCaptureSize() / 2;
        // Every FFT byte is 10, so the expected level is fixed. With a capture size of 1024, half
        // is 512, and 20·log10(√(200·512/513)) is about 23.0 dB.
        assertEquals(20 * Math.log10(Math.sqrt(200.0 * half / (half + 1))), (double) capture.argument("db"), 0.01);
        assertEquals("success null", host.call(channel, "stopCaptureAudio", null).toString());
    }

    @Test
    public void flutterBugly() {
        host = FlutterHost.start();
        // A Dart error with its stack trace goes through the method channel, and the handler
        // answers ok.
        assertEquals("ok", host.call("drasanexIot/method", "reportFlutterErrorOrException",
                Map.of("detail", "StateError: bad state", "stacktrace", "#0 main (package:app/main.dart:1)")).value);
    }

    /** The next service intent started (or stopped) for the class, skipping others (binding RecordingService counts as a start). */
    static Intent nextService(boolean started, Class<?> service) {
        // Each call consumes the intents it skips, so a later call does not see them again.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    static void grant(String... permissions) {
        // Grants on the application's shadow, so permission checks pass without any request
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
}
