/*
 * Maps an SDK level to a resolver kind, and API 34 and above always gets the service-info callback
 * resolver.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

import android.os.Build

object MdnsResolveBackendSelector {
    private const val ANDROID_14_API_LEVEL = 34
    private const val USE_LEGACY_NSD_BELOW_ANDROID_14 = false

    @JvmStatic
    fun select(sdkInt: Int = Build.VERSION.SDK_INT): MdnsResolveBackendKind {
        // Legacy NSD stays disabled below Android 14, so userland mDNS is used there.
        return select(sdkInt, USE_LEGACY_NSD_BELOW_ANDROID_14)
    }

    /**
     * The flag matters only below 34. For example, sdkInt 33 gives LEGACY_NSD when the flag is
     * true and USERLAND_MDNS when it is false.
     */
    internal fun select(
        sdkInt: Int,
        useLegacyNsdBelowAndroid14: Boolean,
    ): MdnsResolveBackendKind {
        return when {
            sdkInt >= ANDROID_14_API_LEVEL -> MdnsResolveBackendKind.API34_SERVICE_INFO_CALLBACK
            useLegacyNsdBelowAndroid14 -> MdnsResolveBackendKind.LEGACY_NSD
            else -> MdnsResolveBackendKind.USERLAND_MDNS
        }
    }
}
