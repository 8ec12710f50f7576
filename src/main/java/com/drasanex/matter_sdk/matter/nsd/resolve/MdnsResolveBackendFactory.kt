/*
 * Builds the mDNS resolve backend for an SDK level. A test override wins when one is set;
 * otherwise the selector picks the kind and the matching resolver is built. Each selector branch
 * throws IllegalArgumentException on a null context, so only an override can accept null.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

import android.content.Context
import android.os.Build

object MdnsResolveBackendFactory {
    /**
     * Volatile so that an override set on a test thread is seen by create on other threads.
     */
    @Volatile
    private var overrideFactory: ((Context?) -> MdnsResolveBackend)? = null

    @JvmStatic
    fun create(
        context: Context?,
        sdkInt: Int = Build.VERSION.SDK_INT,
    ): MdnsResolveBackend {
        overrideFactory?.let { factory ->
            return factory(context)
        }
        return when (MdnsResolveBackendSelector.select(sdkInt)) {
            MdnsResolveBackendKind.API34_SERVICE_INFO_CALLBACK -> Api34ServiceInfoCallbackMdnsResolver(
                context ?: throw IllegalArgumentException("API34 mDNS resolver requires context"),
            )

            MdnsResolveBackendKind.LEGACY_NSD -> LegacyNsdMdnsResolver(
                context ?: throw IllegalArgumentException("Legacy NSD mDNS resolver requires context"),
            )

            MdnsResolveBackendKind.USERLAND_MDNS -> UserlandMdnsResolver(
                context ?: throw IllegalArgumentException("Userland mDNS resolver requires context"),
            )
        }
    }

    /**
     * The override stays in effect until resetForTest runs or null is passed here.
     */
    fun setOverrideForTest(factory: ((Context?) -> MdnsResolveBackend)?) {
        overrideFactory = factory
    }

    fun resetForTest() {
        overrideFactory = null
    }
}
