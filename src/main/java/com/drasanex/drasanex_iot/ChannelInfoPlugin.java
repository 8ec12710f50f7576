/*
 * Answers getChannel with the string meta-data CHANNEL from this app's manifest, read through the
 * package manager on every call. The answer is null when the app has no meta-data. A failed lookup
 * becomes an error with code channel_info, and any other method is not implemented.
 */
package com.drasanex.drasanex_iot;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Answers "getChannel": the app's distribution channel, from the manifest meta-data CHANNEL.
 */
public class ChannelInfoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static String CHANNEL = "com.drasanex.drasanex_iot.channel_info";
    private static final String META_DATA_CHANNEL = "CHANNEL";
    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The application context is kept to reach the package manager and package name.
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (channel != null) {
            // Unregistering the handler stops calls from reaching this object after detach.
            channel.setMethodCallHandler(null);
        }
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getChannel":
                try {
                    // GET_META_DATA is required, or metaData is not filled in.
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    // getString gives null when the key is missing or its value is not a string,
                    // such as a number in the manifest.
                    result.success(info.metaData == null ? null : info.metaData.getString(META_DATA_CHANNEL));
                } catch (PackageManager.NameNotFoundException e) {
                    result.error("channel_info", e.getMessage(), null);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
