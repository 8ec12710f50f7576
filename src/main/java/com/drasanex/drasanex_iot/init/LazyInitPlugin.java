/*
 * Flutter plugin that holds back third-party SDK setup until Dart asks for it, and reports whether
 * the current activity runs on a tablet. Attaching to the engine opens the method channel, and
 * attaching to an activity keeps the weak reference that isTablet reads. initThirdSDK uses the
 * context that DrasanexProApplication saved in onCreate, so the application class must have
 * started first.
 */
package com.drasanex.drasanex_iot.init;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tencent.bugly.crashreport.CrashReport;
import com.drasanex.drasanex_iot.DrasanexProApplication;
import com.drasanex.drasanex_iot.utils.AppUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

public class LazyInitPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    public static String CHANNEL = "com.drasanex.drasanex_iot.iot.lazy_init";
    private MethodChannel channel;
    /**
     * Weak, so the plugin does not keep a finished activity alive. It is cleared on a full detach
     * and left as is across configuration changes, whose callbacks do nothing.
     */
    private WeakReference<Activity> activity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);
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
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activity = new WeakReference<>(binding.getActivity());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            // Replies "ok" synchronously, right after the init call returns.
            case "initThirdSDK":
                lazyInitThirdSDK();
                result.success("ok");
                break;
            case "isTablet":
                result.success(AppUtils.isTablet(activity.get()));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Starts the crash reporter with the application context saved by the application class, then
     * logs that setup is done.
     */
    private void lazyInitThirdSDK() {
        CrashReport.initCrashReport(DrasanexProApplication.getMyAppContext(), "YOUR_BUGLY_APP_ID", false);
        Log.d("lazyInitThirdSDK", "lazyInitThirdSDK: init done!");
    }
}
