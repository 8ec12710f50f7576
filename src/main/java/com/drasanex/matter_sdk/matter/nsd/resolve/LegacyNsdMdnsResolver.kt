/*
 * Resolves a service found by mDNS discovery through Android's deprecated
 * NsdManager.resolveService and reports the outcome to the caller's callback. resolve registers a
 * ResolveListener, and that listener, the exception path and the returned cancel handle all share
 * one AtomicBoolean, so onComplete runs at most once. A resolved NsdServiceInfo is turned into an
 * MdnsResolveResult by collecting addresses from a reflectively looked-up getHostAddresses and the
 * deprecated host field. Reflection lets the same code run whether or not the platform exposes
 * those getters.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

internal class LegacyNsdMdnsResolver(context: Context) : MdnsResolveBackend {

    /**
     * Prefers the application context so the resolver does not hold on to a shorter-lived context;
     * if that is null, it falls back to the context it was given.
     */
    private val appContext = context.applicationContext ?: context
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager

    override fun resolve(
        request: MdnsResolveRequest,
        callback: MdnsResolveCallback,
    ): MdnsResolveHandle {
        val discoveredServiceInfo = request.discoveredServiceInfo
        // Without the NsdServiceInfo from discovery there is nothing to pass to resolveService, so
        // the request completes with null at once and gets a no-op handle.
        if (discoveredServiceInfo == null) {
            MatterSDKLogW(
                TAG,
                "legacy NSD resolve missing discovered service info name=%s",
                request.instanceName,
            )
            callback.onComplete(null)
            return NoopMdnsResolveHandle
        }
        // The first of failure, success, thrown exception or cancel to flip this flag wins. Every
        // later event returns early.
        val finished = AtomicBoolean(false)
        val listener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                if (!finished.compareAndSet(false, true)) return
                MatterSDKLogW(
                    TAG,
                    "legacy NSD resolve failed name=%s type=%s error=%d",
                    request.instanceName,
                    request.serviceType,
                    errorCode,
                )
                callback.onComplete(null)
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                if (!finished.compareAndSet(false, true)) return
                val result = serviceInfo.toResolveResult(request)
                MatterSDKLogI(
                    TAG,
                    "legacy NSD resolve completed name=%s address=%s port=%d usable=%s",
                    request.instanceName,
                    result?.address,
                    result?.port ?: 0,
                    result?.isUsable ?: false,
                )
                // A result that has an address and port but is not usable is still logged, then
                // reported as null.
                callback.onComplete(result?.takeIf { it.isUsable })
            }
        }

        return try {
            MatterSDKLogI(
                TAG,
                "legacy NSD resolve start name=%s type=%s",
                request.instanceName,
                request.serviceType,
            )
            @Suppress("DEPRECATION")
            nsdManager.resolveService(discoveredServiceInfo, listener)
            // Cancelling only marks the request finished and does not stop the platform resolve,
            // so a later listener callback is silently dropped.
            SimpleMdnsResolveHandle(
                onCancel = {
                    finished.set(true)
                },
            )
        } catch (error: Throwable) {
            // Reports the exception only if no listener callback has already completed the
            // request.
            if (finished.compareAndSet(false, true)) {
                MatterSDKLogW(
                    TAG,
                    "legacy NSD resolve threw name=%s error=%s",
                    request.instanceName,
                    error.message ?: error.javaClass.simpleName,
                )
                callback.onComplete(null)
            }
            NoopMdnsResolveHandle
        }
    }

    private fun NsdServiceInfo.toResolveResult(request: MdnsResolveRequest): MdnsResolveResult? {
        val resolvedPort = port
        // A port of zero or below means nothing usable was resolved, so no result is built.
        if (resolvedPort <= 0) return null

        val hostAddressTexts = hostAddressTexts(this)
        val address = hostAddressTexts.firstOrNull()
            ?: firstHostAddress(this)?.hostAddress
            ?: return null

        return MdnsResolveResult(
            instanceName = serviceName ?: request.instanceName,
            serviceType = serviceType ?: request.serviceType,
            hostName = hostNameCompat(this) ?: address,
            address = address,
            addresses = hostAddressTexts.takeIf { it.isNotEmpty() } ?: listOf(address),
            port = resolvedPort,
            textEntries = attributes?.takeIf { it.isNotEmpty() }?.toMutableMap(),
            source = MdnsResolveSource.LEGACY_NSD,
        )
    }

    private fun firstHostAddress(serviceInfo: NsdServiceInfo): InetAddress? {
        val compatHost = hostAddressesCompat(serviceInfo).firstOrNull()
        if (compatHost != null) return compatHost
        return try {
            @Suppress("DEPRECATION")
            serviceInfo.host
        } catch (_: Throwable) {
            null
        }
    }

    private fun hostAddressTexts(serviceInfo: NsdServiceInfo): List<String> {
        // A LinkedHashSet keeps insertion order and drops duplicates, so an address reported by
        // both the list getter and host appears once, with the list entries first.
        val addresses = LinkedHashSet<String>()
        hostAddressesCompat(serviceInfo)
            .mapNotNull { it.hostAddress }
            .filter { it.isNotBlank() }
            .forEach { addresses += it }
        try {
            @Suppress("DEPRECATION")
            serviceInfo.host
                ?.hostAddress
                ?.takeIf { it.isNotBlank() }
                ?.let { addresses += it }
        } catch (_: Throwable) {
        }
        return addresses.toList()
    }

    private fun hostAddressesCompat(serviceInfo: NsdServiceInfo): List<InetAddress> {
        return try {
            // If the method is absent or the call fails, the catch returns an empty list.
            val getter = NsdServiceInfo::class.java.getMethod("getHostAddresses")
            @Suppress("UNCHECKED_CAST")
            (getter.invoke(serviceInfo) as? Collection<InetAddress>)?.toList().orEmpty()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun hostNameCompat(serviceInfo: NsdServiceInfo): String? {
        return try {
            // Yields null when getHostname is missing or does not return a String, and the caller
            // then uses the address as the host name.
            NsdServiceInfo::class.java.getMethod("getHostname").invoke(serviceInfo) as? String
        } catch (_: Throwable) {
            null
        }
    }

    companion object {
        private const val TAG = "LegacyNsdMdnsResolver"
    }
}
