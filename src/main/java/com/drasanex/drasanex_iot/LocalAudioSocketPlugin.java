/*
 * Lets Dart start and stop LocalAudioSocketService over a method channel, using the attached
 * activity as the context for the intents. Each call first checks that an activity is attached.
 * isServiceRunning then searches the system's running-service list, so a start is skipped when the
 * service already runs and a stop is sent only when it runs. When the activity detaches, a running
 * service is stopped too, so the service does not outlive the plugin's activity attachment.
 */
package com.drasanex.drasanex_iot;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 启动和停止本地音频 socket 前台服务
 */
public class LocalAudioSocketPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private final String TAG = LocalAudioSocketPlugin.class.getSimpleName();
    private WeakReference<Activity> mWeakReference;
    private MethodChannel mChannel;
    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one the Dart side opens.
        mChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.drasanex.iot.local_audio_socket_permission");
        mChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        if(mChannel!= null){
            mChannel.setMethodCallHandler(null);
            mChannel = null;
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
    // With no attached activity the call fails with "no_activity".
    if(mWeakReference == null || mWeakReference.get() == null){
            Log.i(TAG,"onMethodCall mWeakReference == null || mWeakReference.get() == null return");
            result.error("no_activity", "local audio socket plugin requires a foreground activity.", null);
            return;
        }
        String method = methodCall.method;
        if(TextUtils.equals(method,"startSocketService")){
            // Starting again while the service already runs is skipped.
            //是否前台服务已经启动
            if(isServiceRunning()){
                result.success(null);
                return;
            }
            Activity activity = mWeakReference.get();
            // Built on the application context so the intent is not tied to the activity instance.
            Intent audioControlServiceIntent = new Intent(activity.getApplicationContext(), LocalAudioSocketService.class);
            // From Android O a service started this way must call startForeground soon after,
            // which LocalAudioSocketService does in onStartCommand. Older versions use plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(audioControlServiceIntent);
            } else {
                activity.startService(audioControlServiceIntent);
            }
        }else if(TextUtils.equals(method,"stopSocketService")){
            // When the service is not running nothing is sent, and the call still replies success
            // below.
            if(isServiceRunning()){
                mWeakReference.get().stopService(new Intent(mWeakReference.get(), LocalAudioSocketService.class));
            }
        }else {
            result.notImplemented();
            // Returns so that notImplemented is the only reply; a Result must be answered just
            // once.
            return;
        }
        // Start and stop both reply null as soon as the intent is issued, without waiting for the
        // service to actually start or stop.
        result.success(null);
    }
    /**
     * 判断前台服务是否正在运行
     */
    private boolean isServiceRunning() {
        // Uses the application context from DrasanexProApplication, so the check does not depend
        // on the weak activity reference.
        ActivityManager activityManager = (ActivityManager) DrasanexProApplication.getMyAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        boolean isServiceRunning = false;
        String serviceClassName =LocalAudioSocketService.class.getName();
        // Asks for at most 100 running services and compares fully qualified class names. If the
        // list is null, or the service is not among the returned entries, the method reports
        // false.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
        if(serviceList!= null){
            for (ActivityManager.RunningServiceInfo service:serviceList) {
                if(TextUtils.equals(service.service.getClassName(),serviceClassName)){
                    isServiceRunning = true;
                    break;
                }
            }
        }
        return isServiceRunning;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        mWeakReference = new WeakReference<>(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {
        // Config-change detaches go through the empty callbacks above, so a rotation does not stop
        // the service. Only a full detach does.
        if(isServiceRunning()){
            if(mWeakReference!= null &&mWeakReference.get()!= null){
                mWeakReference.get().stopService(new Intent(mWeakReference.get(), LocalAudioSocketService.class));
            }
        }
        mWeakReference = null;
    }
}
