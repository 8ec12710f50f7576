/*
 * Flutter plugin that answers media permission requests from Dart with a boolean over a method
 * channel. A call picks the media read permissions by its method name and checks them against the
 * attached activity. If one is missing, it asks the system for the whole set, and the answer
 * arrives later through onRequestPermissionsResult. That callback replies to the Result saved in
 * onMethodCall. The pending flag and the saved Result link the two halves, so an activity must be
 * attached before any call arrives.
 */
package com.drasanex.drasanex_iot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MediaPermissionPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
    private MethodChannel channel;
    private WeakReference<Activity> activity;
    /**
     * Set only when this plugin has called requestPermissions. It lets onRequestPermissionsResult
     * ignore results it did not ask for and reply at most once per request.
     */
    private boolean hadSentPermissionRequest = false;
    /**
     * Result of the latest call, kept so the asynchronous permission callback can reply to it.
     */
    private MethodChannel.Result mResult;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.drasanex.iot.media_permission");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onMethodCall(MethodCall call, @NonNull MethodChannel.Result result) {
        String method = call.method;
        mResult = result;
        // The READ_MEDIA_* permissions exist only from API 33, so older devices get false at once
        // and see no prompt.
        if (Build.VERSION.SDK_INT < 33) {
            result.success(false);
        } else {
            List<String> permissions = new ArrayList<>();
            if (TextUtils.equals(method, "imageAndVideo")) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            } else if (TextUtils.equals(method, "audio")) {
                permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            } else if (TextUtils.equals(method, "storage")) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
                permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            } else {
                result.notImplemented();
                return ;
            }

            requestPermission(permissions);

        }

    }

    /**
     * Stops at the first permission not yet granted and then requests the whole list, not only the
     * missing ones. For example, with "storage" where images are granted but video is not, all
     * three are requested. If every permission is already granted, it replies true with no dialog.
     */
    private void requestPermission(List<String> permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity.get(), permission) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1001 is not checked in the result callback; the pending flag is
                // what matches the result to this request.
                ActivityCompat.requestPermissions(activity.get(), permissions.toArray(new String[0]), 1001);
                hadSentPermissionRequest = true;
                return;
            }
        }
        mResult.success(true);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activity = new WeakReference<>(binding.getActivity());
        binding.addRequestPermissionsResultListener(this);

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
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Returning false tells the binding this listener did not handle the result, so other
        // listeners may.
        if (!hadSentPermissionRequest) {
            return false;
        }
        hadSentPermissionRequest = false;
        boolean granted = true;
        // Replies true only when no entry is denied; an empty grantResults array leaves granted
        // true.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        mResult.success(granted);
        return true;
    }
}
