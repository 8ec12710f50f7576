/*
 * Gives Dart a method channel to ask for the Android 12+ Bluetooth runtime permissions and get
 * back one boolean. onMethodCall stores the pending Result; requestPermissions sends the request
 * through the attached activity; the activity later calls onRequestPermissionsResult, which
 * answers that stored Result. onAttachedToActivity must run first, because it stores the activity
 * and registers this class as the result listener. The hadSentPermissionRequest flag pairs a
 * permission result with a request this class actually sent.
 */
package com.drasanex.drasanex_iot;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;

public class BluetoothPermissionPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
    private MethodChannel mMethodChannel;
    /**
     * Kept in a field because the permission answer arrives later, in onRequestPermissionsResult,
     * not inside onMethodCall.
     */
    private MethodChannel.Result mResult;
    /**
     * Held weakly so the plugin does not keep the activity alive; onDetachedFromActivity clears
     * it.
     */
    private WeakReference<Activity> mWeakReference;
    /**
     * 权限申请结果回调的requestCode
     */
    private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 1002;
    /**
     * 请求是否由本类请求
     */
    private boolean hadSentPermissionRequest = false;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one the Dart side opens.
        mMethodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.drasanex.iot.bluetooth_permission");
        mMethodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        if(mMethodChannel != null){
            mMethodChannel.setMethodCallHandler(null);
        }
        mMethodChannel = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        // Stored first because both the immediate replies below and the deferred permission reply
        // go through this field.
        mResult = result;
        String method = methodCall.method;
        // Before Android 12 (S) these three permissions are not runtime permissions, so any method
        // name, not only requestPermissions, is answered true at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            mResult.success(true);
            return;
        }
        if(TextUtils.equals(method,"requestPermissions")){
            requestPermissions();
        }else {
            mResult.notImplemented();
        }
    }

    /**
     *请求蓝牙权限
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private void requestPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.BLUETOOTH_SCAN,
                //用于发现蓝牙设备、配对蓝牙设备和管理蓝牙连接。
                Manifest.permission.BLUETOOTH_CONNECT,
                //让app以peripheral的角色广播
                Manifest.permission.BLUETOOTH_ADVERTISE
        };
        // Without a live attached activity nothing is requested, the flag stays false and the call
        // fails with "no_activity".
        if (mWeakReference != null && mWeakReference.get() != null) {
            ActivityCompat.requestPermissions(mWeakReference.get(), permissions, BLUETOOTH_PERMISSION_REQUEST_CODE);
            // Set only after the request is handed to the system, so the next result callback is
            // known to belong to this call.
            hadSentPermissionRequest = true;
        } else {
            mResult.error("no_activity", "bluetooth permission requires a foreground activity.", null);
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        mWeakReference = new WeakReference<>(binding.getActivity());
        // Without this registration onRequestPermissionsResult is not called and the stored Result
        // gets no reply.
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromActivity() {
        mWeakReference = null;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Returning false leaves results this class did not ask for to other listeners on the
        // activity.
        if (!hadSentPermissionRequest) {
            return false;
        }
        // Cleared before replying so a later, unrelated callback is not treated as the answer to
        // this request.
        hadSentPermissionRequest = false;

        // The answer is true only when every entry is PERMISSION_GRANTED: for {GRANTED, DENIED,
        // GRANTED} the loop stops at the second entry and reports false, and an empty array leaves
        // it true.
        boolean granted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        mResult.success(granted);
        // True marks the result as handled by this listener.
        return true;
    }


}
