/*
 * Flutter plugin that tells Dart whether location can be obtained. It uses the system
 * LocationManager, fetched once from the application context when the engine attaches.
 */
package com.drasanex.drasanex_iot.location;

import android.content.Context;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class LocationPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static String CHANNEL = "plugins.drasanex_iot.drasanex/location";
    private MethodChannel channel;
    /**
     * Fetched before the handler is set, so onMethodCall can use it without a null check while the
     * channel is live.
     */
    private LocationManager locationManager;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);
        this.locationManager = (LocationManager) flutterPluginBinding.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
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
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "isLocationAvailable":
                // Answers true if either the GPS or the network provider is enabled; for example,
                // GPS off and network on still gives true. Only provider settings are read, not
                // location permission or a current fix.
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                result.success(isGPSEnabled || isNetworkEnabled);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
