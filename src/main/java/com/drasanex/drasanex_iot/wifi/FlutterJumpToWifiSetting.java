/*
 * Exposes one Flutter method channel call, "wifiSetting", which opens the system Wi-Fi settings
 * screen from the attached activity. The engine callbacks create and tear down the channel, while
 * the activity callbacks set and clear a weak reference to the host activity that the call depends
 * on.
 */
package com.drasanex.drasanex_iot.wifi;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

public class FlutterJumpToWifiSetting implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "wifiSetting":
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Needs an attached activity. The reference is set only in onAttachedToActivity
                // and is nulled in onDetachedFromActivity; without it the call fails with "no_activity".
                if (activity == null || activity.get() == null) {
                    result.error("no_activity", "wifi setting requires a foreground activity.", null);
                    break;
                }
                activity.get().startActivity(intent);
                // The returned string only confirms that the settings screen was launched; it says
                // nothing about what the user does there.
                result.success("goneWifiSetting");
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * The field is static, so every instance shares one channel and the latest engine attachment
     * replaces it.
     */
    static MethodChannel channel;
    public static String CHANNEL = "com.drasanex.drasanex_iot.wifi_setting";
    /**
     * Held weakly so this plugin does not keep the activity alive after it is destroyed.
     */
    private WeakReference<Activity> activity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {

        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = new WeakReference<>(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }
}
