/*
 * Handles installApk on its method channel and answers every other method as not implemented. It
 * shows an indeterminate upgrade notification and downloads the APK to one fixed file in the cache
 * directory. On success it fills the bar, opens the system installer through a FileProvider URI
 * and answers the file's path. On failure it removes the notification and answers an error.
 */
package com.drasanex.drasanex_iot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.drasanex.drasanex_iot.retrofit.RequestPresenter;
import com.drasanex.drasanex_iot.retrofit.impl.ResultListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

/**
 * App self-update: "installApk" {url} downloads the APK, shows the download in the app-upgrade
 * notification, then opens the system installer and answers the APK's path.
 */
public class AppInstall implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static String CHANNEL = "com.drasanex.drasanex_iot.app_install";
    private static final String APK_NAME = "app-upgrade.apk";
    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The application context is kept for the notification, the cache directory and starting
        // the installer.
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (channel != null) {
            // Unregistering the handler stops calls from reaching this object once the engine
            // detaches; context is kept.
            channel.setMethodCallHandler(null);
        }
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        switch (call.method) {
            case "installApk":
                String url = call.argument("url");
                final String title = context.getString(R.string.app_upgrade_downloading);
                // A max of 0 makes the bar indeterminate and ongoing while the download runs.
                AppUpgradeNotification.showProgress(context, title, 0, 0);
                // Every download targets the same cache file name.
                RequestPresenter.downloadFile(url, new File(context.getCacheDir(), APK_NAME), new ResultListener<File>() {
                    @Override
                    public void onSuccess(File apk) {
                        AppUpgradeNotification.showProgress(context, title, 100, 100);
                        // The installer is started before the reply, so Dart gets the path after
                        // the install screen was requested.
                        installApk(apk);
                        result.success(apk.getAbsolutePath());
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        // The error code is answered as a string, so 404 becomes "404".
                        AppUpgradeNotification.removeNotification(context, AppUpgradeNotification.currentNotificationId);
                        result.error(String.valueOf(errorCode), message, null);
                    }
                });
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void installApk(File apk) {
        // The authority is the package name plus .fileprovider and must match a provider declared
        // with a path covering the cache directory. NEW_TASK is needed to start from an
        // application context, and the read grant lets the installer open the URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
