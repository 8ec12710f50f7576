/*
 * Checks whether one specific app is installed at a high enough version, and runs an app-to-app
 * OAuth round trip with it. startApp2AppOAuth stores the caller's callback and fires a VIEW intent
 * from the attached activity. The answer comes back as a new intent, which onNewIntent matches and
 * hands to the stored callback. setActivityPluginBinding must supply the activity and listener
 * first; otherwise a launch answers null at once.
 */
package com.drasanex.midea.v1

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry

class MideaConnectManager(private val mContext: Context, private var activity: Activity?) :
    PluginRegistry.NewIntentListener {

    /**
     * Scans the installed packages for the target name. versionCode 450 or more gives OK (2),
     * lower gives VERSION_TOO_LOW (1), no match gives NOT_INSTALL (0), and an exception while
     * listing gives UNKNOWN (-1).
     */
    fun getMideaSupportCode(): Int {
        try {
            val packageManager = mContext.packageManager
            val packageInfoList = packageManager.getInstalledPackages(0)
            for (packageInfo in packageInfoList) {
                if (packageInfo.packageName == MIDEA_APP_PACKAGE_NAME) {
                    Log.d(TAG, "isMideaSupport versionName: " + packageInfo.versionName)
                    Log.d(TAG, "isMideaSupport versionCode: " + packageInfo.versionCode)

                    if (packageInfo.versionCode >= 450) {
                        return MideaOAuthStatusNative.OK.status
                    } else {
                        return MideaOAuthStatusNative.VERSION_TOO_LOW.status
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "exception occur: $e")
            return MideaOAuthStatusNative.UNKNOWN.status
        }

        return MideaOAuthStatusNative.NOT_INSTALL.status
    }

    /**
     * Holds at most one pending request; a new startApp2AppOAuth replaces it, and the earlier
     * callback is dropped without a reply.
     */
    var oauthCallback: IOAuthCallBack? = null
    override fun onNewIntent(intent: Intent): Boolean {
        // An intent with no data string becomes empty and so never matches.
        var content = intent.dataString
        if (content == null) {
            content = ""
        }
        Log.d(TAG, "onNewIntent content length: ${content.length}")
        // Both substrings must appear; returning true reports the intent to Flutter as handled.
        if (content.contains("www.vendor.example") && content.contains("source=midea")) {
            // With no pending request, the redirect is still consumed but dropped. The callback is
            // cleared once answered, so a repeated redirect cannot reply twice.
            if (oauthCallback != null) {
                oauthCallback!!.onResponse(content)
                oauthCallback = null
            }

            return true
        } else {
            return false
        }
    }

    fun removeActivityPluginBinding() {
        activity = null
    }

    fun setActivityPluginBinding(activityBinding: ActivityPluginBinding) {
        this.activity = activityBinding.activity
        // Removing before adding keeps this listener registered only once when the same binding is
        // set again.
        activityBinding.removeOnNewIntentListener(this)
        activityBinding.addOnNewIntentListener(this)
    }

    fun startApp2AppOAuth(requestUrl: String, callBack: IOAuthCallBack?) {
        try {
            // Stored before launching so the catch blocks and onNewIntent can reach it.
            oauthCallback = callBack

            val uri = Uri.parse(requestUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // With no attached activity, nothing is launched and the callback gets null.
            if (activity != null) {
                (activity)!!.startActivity(intent)
            } else if (oauthCallback != null) {
                oauthCallback!!.onResponse(null)
            }
        } catch (e: ActivityNotFoundException) {
            Log.d(TAG, "exception occur: $e")
            if (oauthCallback != null) {
                oauthCallback!!.onResponse(null)
            }
        } catch (e: Exception) {
            Log.d(TAG, "exception occur: $e")
            if (oauthCallback != null) {
                oauthCallback!!.onResponse(null)
            }
        }
    }

    companion object {
        private const val TAG = "MideaConnectManager"
        private const val MIDEA_APP_PACKAGE_NAME = "com.midea.ai.appliances"
    }
}
