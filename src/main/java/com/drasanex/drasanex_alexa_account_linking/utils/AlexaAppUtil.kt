package com.drasanex.drasanex_alexa_account_linking.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

object AlexaAppUtil {
    private const val ALEXA_APP_PACKAGE_NAME = "com.amazon.dee.app"

    /** Alexa app versions above this one open account-linking app links (Amazon's app-to-app guide). */
    private const val MIN_APP_LINK_VERSION_CODE = 866607211L

    /** True when the Alexa app is installed in a version that supports app links. */
    fun isAlexaAppSupportAppLink(context: Context): Boolean {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(ALEXA_APP_PACKAGE_NAME, 0)
            PackageInfoCompat.getLongVersionCode(packageInfo) > MIN_APP_LINK_VERSION_CODE
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
