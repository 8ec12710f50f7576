/*
 * Checks whether the Haier app is installed at a supported version and runs an app-to-app OAuth
 * round trip with it. startApp2AppOAuth stores the callback and opens the request URL through the
 * bound activity. The reply returns as a deep link to onNewIntent, which passes its data string to
 * that callback once. setActivityPluginBinding must run first to supply the activity and register
 * the intent listener.
 */
package com.drasanex.haier

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry

class HaierConnectManager(
    private var mContext: Context,
    private var activity: Activity?
) :
    PluginRegistry.NewIntentListener {
    var oauthCallback: IOAuthCallBack? = null
    /**
     * Compares dotted versions numerically part by part, padding the shorter one with zeros and
     * reading non-numeric parts as 0, so "7.22" equals "7.22.0" and "7.3" is below "7.22"; null
     * sorts below any string.
     */
    fun compareVersion(v1: String?, v2: String?): Int {
        if (v1 == null || v2 == null) {
            if (v1 == null && v2 == null) {
                return 0;
            } else if (v1 == null) {
                return -1;
            } else {
                return 1;
            }
        } else {
            val v1Parsed = v1.split(".").map { it.toIntOrNull() ?: 0 };
            val v2Parsed = v2.split(".").map { it.toIntOrNull() ?: 0 };
            val maxLength = Math.max(v1Parsed.size, v2Parsed.size);
            for (i in 0 until maxLength) {
                val v1Part = if (i < v1Parsed.size) v1Parsed[i] else 0;
                val v2Part = if (i < v2Parsed.size) v2Parsed[i] else 0;
                if (v1Part < v2Part) {
                    return -1;
                } else if (v1Part > v2Part) {
                    return 1;
                }
            }
            return 0;
        }
    }

    /**
     * Returns OK (2) when the installed Haier app's versionName is at least 7.22.0,
     * VERSION_TOO_LOW (1) when it is below or null, NOT_INSTALL (0) when the app is absent, and
     * UNKNOWN (-1) on any exception; e.g. "7.21.9" gives 1.
     */
    fun getHaierSupportCode(): Int {
        try {
            val pm = mContext.packageManager;
            val packageInfoList = pm.getInstalledPackages(0);
            for (packageInfo in packageInfoList) {
                if (packageInfo.packageName.equals(HAIER_APP_PACKAGE_NAME)) {
                    Log.d(TAG, "isHaierSupport versionName: ${packageInfo.versionName}");
                    Log.d(TAG, "isHaierSupport versionCode: ${packageInfo.versionCode}");
                    if (isVersion1GreaterThanOrEqual(
                            packageInfo.versionName,
                            MIN_HAIER_APP_VERSION_SUPPORTED
                        )
                    ) {
                        return HaierOAuthStatusNative.OK.status;
                    } else {
                        return HaierOAuthStatusNative.VERSION_TOO_LOW.status;
                    }
                }
            }
            return HaierOAuthStatusNative.NOT_INSTALL.status;
        } catch (e: Exception) {
            Log.d(TAG, "exception occur: $e");
            return HaierOAuthStatusNative.UNKNOWN.status;
        }
    }

    fun isVersion1GreaterThanOrEqual(v1: String?, v2: String?): Boolean {
        return compareVersion(v1, v2) >= 0;
    }

    override fun onNewIntent(intent: Intent): Boolean {
        // The caller receives this full data string, not just the query.
        val content = intent.dataString ?: "";
        Log.d(TAG, "onNewIntent content: $content");
        val uri = intent.data;
        if (uri != null
            && uri.host.equals("www.drasanex.com", ignoreCase = true)
            && uri.getQueryParameter("source") == "haier"
        ) {
            oauthCallback?.onResponse(content);
            // Cleared once answered, so a repeated deep link cannot reply twice.
            oauthCallback = null;
            return true;
        }
        return false;
    }

    fun removeActivityPluginBinding() {
        activity = null
    }

    fun setActivityPluginBinding(activityBinding: ActivityPluginBinding) {
        activity = activityBinding.activity
        // Removing before adding keeps a rebinding from registering this listener twice.
        activityBinding.removeOnNewIntentListener(this)
        activityBinding.addOnNewIntentListener(this)
    }

    fun startApp2AppOAuth(requestUrl: String, callBack: IOAuthCallBack?) {
        try {
            // Stored before launching so the reply, or a failure below, reaches this caller; a
            // later call replaces an earlier callback that was never answered.
            oauthCallback = callBack;
            val uri = Uri.parse(requestUrl);
            val intent = Intent(Intent.ACTION_VIEW, uri);
            // When there is no activity, nothing starts and the callback gets null.
            if (activity == null) oauthCallback?.onResponse(null) else activity?.startActivity(intent);
        } catch (e: ActivityNotFoundException) {
            Log.d(TAG, "exception occur: $e");
            oauthCallback?.onResponse(null);
        } catch (e: Exception) {
            Log.d(TAG, "exception occur: $e");
            oauthCallback?.onResponse(null);
        }
    }

    companion object {
        private const val TAG = "HaierConnectManager";
        private const val HAIER_APP_PACKAGE_NAME = "com.haier.uhome.uplus";
        private const val MIN_HAIER_APP_VERSION_SUPPORTED = "7.22.0";
    }
}
