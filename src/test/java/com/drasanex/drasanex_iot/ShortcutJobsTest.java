/*
 * Drives the shortcut feature end to end inside Robolectric: Dart's addShortcut call on the
 * short_cut channel pins shortcuts, tap replays a pinned intent through
 * ShortcutIntentHandlingActivity as a launcher would, and release imitates a finished seek-bar
 * drag in the dimmer dialog. With a running engine the actions come back to Dart as channel calls
 * recorded in host.calls. With the engine destroyed, the handler sends HTTP requests instead, and
 * a local CloudServer set as the JVM's proxy records them. The host field carries the engine from
 * a test to closeApp.
 */
package com.drasanex.drasanex_iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.widget.SeekBar;

import com.drasanex.drasanex_iot.shortcut.ui.DimmerDialogActivity;
import com.drasanex.drasanex_iot.shortcut.ui.ShortcutIntentHandlingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.cloud.CloudServer;

/** short_cut addShortcut, and a shortcut's tap with and without the app's engine. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutJobsTest {
    FlutterHost host;

    @After
    public void closeApp() {
        // Only addShortcutThenActionsReachDart assigns host; the cloud test destroys its own
        // engine inline, so host stays null there.
        if (host != null) {
            host.close();
        }
    }

    /**
     * Builds the addShortcut arguments for a light named Lamp. type becomes the suffix of the
     * shortcut action, and the pinned shortcut's id comes out as nodeId_type, e.g. n1_toggle.
     * controlType chooses which bars the dimmer dialog offers.
     */
    static Map<String, Object> args(String type, String nodeId, String controlType) {
        Map<String, Object> args = new HashMap<>();
        args.put("nodeId", nodeId);
        args.put("nodeType", "light");
        args.put("nodeName", "Lamp");
        args.put("shortCutType", "com.drasanex.iot.action." + type);
        // These bounds set the colour-temperature scale: progress 1300 on that bar reaches Dart as
        // 2700 + 1300 = 4000.
        args.put("minCt", "2700");
        args.put("maxCt", "6500");
        args.put("deviceControlType", controlType);
        args.put("isRGBSupportCt", false);
        return args;
    }

    /** The launcher's part: taps the pinned shortcut; a dimmer tap opens the dialog, which is returned. */
    static DimmerDialogActivity tap(Intent shortcut) {
        // setup() runs create, start and resume; the handler must do its work in that pass and
        // finish itself, and a dimmer tap starts the dialog.
        ShortcutIntentHandlingActivity handler = Robolectric.buildActivity(ShortcutIntentHandlingActivity.class, shortcut).setup().get();
        assertTrue(handler.isFinishing());
        Intent dimmer = shadowOf(handler).getNextStartedActivity();
        // Non-dimmer taps start nothing, so tap returns null and callers ignore it.
        return dimmer == null ? null : Robolectric.buildActivity(DimmerDialogActivity.class, dimmer).setup().get();
    }

    /** The user drags the bar to progress and lets go. */
    static void release(View bar, int seekBarId, int progress) {
        SeekBar seekBar = bar.findViewById(seekBarId);
        seekBar.setProgress(progress);
        // The listener is called by hand with fromUser true, as a real drag passes it, then
        // onStopTrackingTouch as the finger lifts; each release yields one value, matching one
        // call per release in the expected list.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onProgressChanged(seekBar, progress, true);
        listener.onStopTrackingTouch(seekBar);
    }

    @Test
    public void addShortcutThenActionsReachDart() {
        host = FlutterHost.start();
        String channel = "com.drasanex.drasanex_iot.short_cut";
        // The reply's text is its status plus result: addShortcut answers success with a null
        // result.
        assertEquals("success null", host.call(channel, "addShortcut", args("toggle", "n1", "0")).toString());
        host.call(channel, "addShortcut", args("scene", "s1", "0"));
        host.call(channel, "addShortcut", args("dimmer", "n2", "1"));
        ShortcutManager sm = host.activity.getSystemService(ShortcutManager.class);
        Map<String, ShortcutInfo> pinned = new HashMap<>();
        for (ShortcutInfo info : sm.getPinnedShortcuts()) {
            pinned.put(info.getId(), info);
        }
        // A toggle's long label is the node name plus "-On/Off"; a scene's short label is the bare
        // name.
        assertEquals("Lamp-On/Off", pinned.get("n1_toggle").getLongLabel().toString());
        assertEquals("Lamp", pinned.get("s1_scene").getShortLabel().toString());
        Intent dimmer = pinned.get("n2_dimmer").getIntent();
        assertEquals(ShortcutIntentHandlingActivity.class.getName(), dimmer.getComponent().getClassName());
        assertEquals("com.drasanex.iot.action.shortcut", dimmer.getAction());
        assertEquals("n2", dimmer.getStringExtra("com.drasanex.iot.shortcut.node_id"));

        tap(pinned.get("n1_toggle").getIntent());
        tap(pinned.get("s1_scene").getIntent());
        DimmerDialogActivity dialog = tap(dimmer);
        // Brightness progress 0 reaches Dart as propertyValue 1, as the expected list shows.
        release(dialog.findViewById(R.id.bright_seek_bar), R.id.br_seek_bar, 0);
        release(dialog.findViewById(R.id.ct_seek_bar), R.id.colortem_seek_bar, 1300);
        Intent colour = new Intent(dimmer).putExtra("com.drasanex.iot.shortcut.device_control_type", "2");
        release(tap(colour).findViewById(R.id.color_seek_bar), R.id.cr_seek_bar, 250);
        // Idling delivers the channel messages the activities posted, so host.calls is complete
        // before it is read.
        host.idle();
        List<String> toDart = new ArrayList<>();
        for (var call : host.calls) {
            // A TreeMap sorts arguments by key, so the string form doesn't depend on the map's
            // order.
            toDart.add(call.method + " " + new java.util.TreeMap<>((Map<?, ?>) call.arguments));
        }
        assertEquals(List.of(
                "shortcut_toggle {nodeId=n1, nodeType=light}",
                "shortcut_setScene {nodeId=s1}",
                "shortcut_setBright {nodeId=n2, nodeType=light, propertyValue=1}",
                "shortcut_setCt {nodeId=n2, nodeType=light, propertyValue=4000}",
                "shortcut_setColor {nodeId=n2, nodeType=light, propertyValue=65535}"), toDart);
    }

    @Test
    public void tapWithoutEngineGoesToCloud() throws Exception {
        // The app ran and was closed: its engine, and with it the shortcut channel, is gone.
        FlutterHost.start().controller.pause().stop().destroy();
        Context app = RuntimeEnvironment.getApplication();
        // The handler reads the token and environment from Flutter's preference file under the
        // flutter. prefix; commit() stores them before the first tap, and environment 1 leads to
        // the base address asserted below.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.access_token", "tok123").putLong("flutter.develop_environment", 1).commit();
        CloudServer cloud = new CloudServer(0, null).asHttpProxy();
        // The finally block stops the server and clears the proxy properties even when an
        // assertion fails, so later tests in the JVM don't inherit them.
        try {
            // With no engine there is no addShortcut call, so the intent is built by hand with the
            // action and extras a pinned one carries.
            Intent toggle = new Intent("com.drasanex.iot.action.shortcut").setClass(app, ShortcutIntentHandlingActivity.class)
                    .putExtra("com.drasanex.iot.shortcut.type", "com.drasanex.iot.action.toggle")
                    .putExtra("com.drasanex.iot.shortcut.node_id", "n1")
                    .putExtra("com.drasanex.iot.shortcut.node_type", "light");
            tap(toggle);
            tap(new Intent(toggle).putExtra("com.drasanex.iot.shortcut.type", "com.drasanex.iot.action.scene"));
            DimmerDialogActivity dialog = tap(new Intent(toggle).putExtra("com.drasanex.iot.shortcut.type", "com.drasanex.iot.action.dimmer")
                    .putExtra("com.drasanex.iot.shortcut.device_control_type", "0"));
            assertEquals(View.GONE, dialog.findViewById(R.id.ct_seek_bar).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.color_seek_bar).getVisibility());
            release(dialog.findViewById(R.id.bright_seek_bar), R.id.br_seek_bar, 42);
            // The requests leave off the main thread, so the test polls every 20 ms, for at most
            // 10 seconds, until three have arrived.
            long end = System.currentTimeMillis() + 10000;
            while (cloud.received.size() < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            String base = "http://api-test.devsite.example/apis/iot/";
            // TreeSets compare the lines regardless of arrival order; brightness 42 goes out
            // unchanged as value 42, and the scene request has an empty body, hence the trailing
            // space.
            assertEquals(new java.util.TreeSet<>(List.of(
                    "POST " + base + "v2/thing/control/light/n1/w/properties/p authorization=Bearer tok123 {\"command\":\"toggle\"}",
                    "POST " + base + "v1/controll/device/w/scene/n1 authorization=Bearer tok123 ",
                    "POST " + base + "v2/thing/control/light/n1/w/properties/l authorization=Bearer tok123 {\"command\":\"set\",\"value\":42}")),
                    new java.util.TreeSet<>(cloud.received));
        } finally {
            cloud.stop();
        }
    }
}
