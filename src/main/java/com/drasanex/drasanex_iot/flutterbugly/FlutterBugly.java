/*
 * Flutter plugin that passes errors reported from Dart on to the crash reporting SDK through
 * CrashReport.postException. Any other method name is answered as not implemented.
 */
package com.drasanex.drasanex_iot.flutterbugly;

import androidx.annotation.NonNull;

import com.tencent.bugly.crashreport.CrashReport;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class FlutterBugly implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static String CHANNEL = "drasanexIot/method";
    /**
     * Static, so every instance shares it; the handler set on it is a new instance, not the plugin
     * object that opened the channel.
     */
    static MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(new FlutterBugly());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if(channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "reportFlutterErrorOrException":
                // The arguments must arrive as a map of strings. Its detail and stacktrace entries
                // are passed as the message and stack arguments, and the whole map goes along as
                // extra data.
                HashMap<String, String> arguments = (HashMap<String, String>) call.arguments;
                CrashReport.postException(
                  4,
                  "flutterExceptionOrError",
                  arguments.get("detail"),
                  arguments.get("stacktrace"),
                  arguments
                );
                result.success("ok");
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
