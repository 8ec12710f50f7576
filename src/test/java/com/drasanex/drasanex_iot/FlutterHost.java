package com.drasanex.drasanex_iot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import com.drasanex.drasanex_iot.music.RecordingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The Flutter host's and Dart's part for tests and the console: starts the app and talks over its channels. */
public final class FlutterHost implements BinaryMessenger.DartSide {
    /** A reply to a Dart->native call: kind is success, error, notImplemented, or pending while none came. */
    public static final class Reply implements MethodChannel.Result {
        public volatile String kind = "pending";
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        /** The thread the reply came on. */
        public volatile Thread thread;

        @Override public void success(Object result) { value = result; thread = Thread.currentThread(); kind = "success"; }
        @Override public void error(String c, String m, Object details) { code = c; message = m; value = details; thread = Thread.currentThread(); kind = "error"; }
        @Override public void notImplemented() { thread = Thread.currentThread(); kind = "notImplemented"; }

        @Override public String toString() {
            return kind + ("error".equals(kind) ? " " + code + ": " + message + (value == null ? "" : " " + value)
                    : "success".equals(kind) ? " " + show(value) : "");
        }
    }

    /** A value as text, byte[] as {hex=...}. */
    static String show(Object value) {
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("{hex=");
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('}').toString();
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            ((Map<?, ?>) value).forEach((k, v) -> text.append(text.length() > 1 ? ", " : "").append(k).append('=').append(show(v)));
            return text.append('}').toString();
        }
        return String.valueOf(value);
    }

    /** Everything native sent to Dart, in order: "call channel method args" and "event channel value". */
    public final List<String> received = new ArrayList<>();
    public final List<MethodCall> calls = new ArrayList<>();
    public final List<Object> events = new ArrayList<>();
    /** Dart's answers to native->Dart calls by method name; a method with no answer gets notImplemented. */
    public final Map<String, Function<MethodCall, Object>> answers = new HashMap<>();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final BinaryMessenger messenger;
    /** The RecordingService instance that MicStreamPlugin binds. */
    public final RecordingService recording;

    private FlutterHost() {
        // Android's part: binding RecordingService (MicStreamPlugin does on attach) hands back its binder.
        ComponentName recording = new ComponentName(RuntimeEnvironment.getApplication(), RecordingService.class);
        this.recording = Robolectric.setupService(RecordingService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(recording,
                this.recording.onBind(new Intent()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getBinaryMessenger();
        messenger.setDartSide(this);
    }

    /** Starts DrasanexProApplication (Robolectric does) and MainActivity, with this as the Dart side. */
    public static FlutterHost start() {
        return new FlutterHost();
    }

    /**
     * The device's part: Android's own permissions, which Robolectric does not know: the dangerous ones the manifest
     * requests, READ_CONTACTS (dangerous, not requested) and INTERNET (normal).
     */
    public static void platformPermissions() {
        for (String name : new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.INTERNET}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = name.equals(Manifest.permission.INTERNET)
                    ? PermissionInfo.PROTECTION_NORMAL : PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
        }
    }

    /**
     * Android's answer to the activity's open permission prompt, as the system hands it back (which also closes the
     * prompt), granting what the results grant; false when no prompt is open.
     */
    public static boolean answerPermissions(Activity on, String[] permissions, int[] results) {
        ShadowActivity.PermissionsRequest request = shadowOf(on).getLastRequestedPermission();
        if (request == null || !(boolean) ReflectionHelpers.getField(on, "mHasCurrentPermissionsRequest")) {
            return false;
        }
        for (int i = 0; i < results.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED && permissions[i] != null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions[i]);
            }
        }
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, on, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        return true;
    }

    /** Ends MainActivity (onPause, onStop, onDestroy) unless it has ended already. */
    public void close() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.callFromDart(channel, method, arguments, reply);
        idle();
        return reply;
    }

    /** Waits up to timeoutMs of real time for a reply, running the main looper and its clock meanwhile. */
    public Reply await(Reply reply, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while ("pending".equals(reply.kind) && System.currentTimeMillis() < end) {
                step();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return reply;
    }

    /** Lets 10 ms pass, in real time and on the main looper's clock. */
    public void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public synchronized void onMethodCall(String channel, MethodCall call, MethodChannel.Result result) {
        received.add("call " + channel + " " + call.method + " " + show(call.arguments));
        calls.add(call);
        Function<MethodCall, Object> answer = answers.get(call.method);
        if (answer == null) {
            result.notImplemented();
        } else {
            result.success(answer.apply(call));
        }
    }

    @Override
    public synchronized void onEvent(String channel, Object event) {
        received.add("event " + channel + " " + show(event));
        events.add(event);
    }
}
