/*
 * Bridges a Flutter method channel to Wi-Fi listing, connection and status queries carried out by
 * WifiDelegate. Attaching to the engine opens the channel and takes the system Wi-Fi service from
 * the application context. Attaching to an activity then builds the delegate with that manager,
 * registers it for permission results and registers its network receiver for network state and
 * connectivity changes. Calls reach the delegate by method name only while an activity is
 * attached, and detaching from the activity unregisters the receiver and drops both references.
 */
package com.drasanex.drasanex_iot.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

public class WifiPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {


    public static String CHANNEL="plugins.drasanex_iot.drasanex/wifi";

    private MethodChannel channel;
    private WifiManager wifiManager;
    private WeakReference<Activity> activity;
    private WifiDelegate delegate;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        // Set here so it exists when onAttachedToActivity hands it to the delegate; this relies on
        // Flutter attaching the engine before any activity.
        wifiManager = (WifiManager) binding.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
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
        delegate = new WifiDelegate(activity.get(), wifiManager);
        binding.addRequestPermissionsResultListener(delegate);
        IntentFilter intentFilter= new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.get().registerReceiver(delegate.networkReceiver,intentFilter);

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromActivity() {
        // Unregistered from the same activity it was registered on, pairing with the registration
        // in onAttachedToActivity.
        activity.get().unregisterReceiver(delegate.networkReceiver);
        delegate = null;
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Checking the activity also guards the delegate, since both are set together on attach
        // and cleared together on detach.
        if (activity == null || activity.get() == null) {
            result.error("no_activity", "wifi plugin requires a foreground activity.", null);
            return;
        }
        switch (call.method) {
            case "list":
                delegate.getWifiList(call, result);
                break;
            case "connection":
                delegate.connection(call, result);
                break;
            case "ssid":
                delegate.getSSID(call, result);
                break;
            case "level":
                delegate.getLevel(call, result);
                break;
            case "ip":
                delegate.getIP(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }


}
