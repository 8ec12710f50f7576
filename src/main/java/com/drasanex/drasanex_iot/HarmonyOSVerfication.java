/*
 * Answers isHarmonyOS with a boolean found by reflection. It loads a system class by name, calls
 * its static getOsBrand, and compares the result's string form with "harmony", ignoring case. The
 * handler is registered on attach and removed on detach; other methods are not implemented.
 */
package com.drasanex.drasanex_iot;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Answers "isHarmonyOS": whether the device runs HarmonyOS, whose system reports the brand
 * "harmony" through com.huawei.system.BuildEx.getOsBrand.
 */
public class HarmonyOSVerfication implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static String CHANNEL = "com.drasanex.drasanex_iot.harmony_os";
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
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
            case "isHarmonyOS":
                result.success(isHarmonyOS());
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Any failure, such as the class missing on other systems, means it is not HarmonyOS.
     */
    private static boolean isHarmonyOS() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            // invoke gets null as its target because getOsBrand is static; a null brand becomes
            // "null", which does not match.
            Object osBrand = buildEx.getMethod("getOsBrand").invoke(null);
            return "harmony".equalsIgnoreCase(String.valueOf(osBrand));
        } catch (Throwable e) {
            return false;
        }
    }
}
