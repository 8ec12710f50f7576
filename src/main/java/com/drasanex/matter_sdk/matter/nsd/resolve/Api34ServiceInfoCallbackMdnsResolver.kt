/*
 * Resolves one mDNS service instance through the service-info callback API that NsdManager offers
 * from Android 14 (API 34). resolve builds an NsdServiceInfo from the request's instance name and
 * type, arms a timeout on a shared scheduler, then registers a callback that runs on a shared
 * single-thread executor. The first of a usable update, registration failure, service loss,
 * timeout, a thrown registration or caller cancellation calls the local finish. finish then
 * cancels the timeout, unregisters the callback and reports once to the caller's
 * MdnsResolveCallback.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve

import android.annotation.SuppressLint
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import androidx.annotation.RequiresApi
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * timeoutMs bounds each resolve call; with the default 2500 ms, a request that gets no usable
 * update within 2.5 seconds completes with null.
 */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class Api34ServiceInfoCallbackMdnsResolver(
    context: Context,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS
) : MdnsResolveBackend {
    /**
     * Falls back to the passed context when applicationContext is null.
     */
    private val appContext = context.applicationContext ?: context
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager

    @SuppressLint("NewApi")
    override fun resolve(
        request: MdnsResolveRequest,
        callback: MdnsResolveCallback
    ): MdnsResolveHandle {
        val finished = AtomicBoolean(false)
        // Set just before registration and cleared by unregister's compareAndSet, so
        // unregisterServiceInfoCallback is attempted at most once per request.
        val registered = AtomicBoolean(false)
        // These references let finish, declared first, reach the callback and timeout future
        // created after it.
        val appCallbackRef = AtomicReference<NsdManager.ServiceInfoCallback?>(null)
        val timeoutFutureRef = AtomicReference<ScheduledFuture<*>?>(null)
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = request.instanceName
            serviceType = request.serviceType
        }

        // Completes the request exactly once: cancels the timeout, unregisters the callback and reports the result.
        fun finish(result: MdnsResolveResult?, reason: String) {
            // Only the first caller gets past here; a later timeout, update or cancel returns
            // without side effects.
            if (!finished.compareAndSet(false, true)) return
            timeoutFutureRef.getAndSet(null)?.cancel(false)
            unregister(
                appCallback = appCallbackRef.get(),
                registered = registered,
                reason = reason
            )
            callback.onComplete(result)
        }

        val appCallback = object : NsdManager.ServiceInfoCallback {
            override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                MatterSDKLogW(TAG, "api34 serviceInfoCallback registration failed name=%s error=%d", request.instanceName, errorCode)
                finish(null, "registration_failed_" + errorCode)
            }

            // An update without an address or a positive port returns without finishing, so a
            // later update or the timeout decides the outcome.
            override fun onServiceUpdated(serviceInfo: NsdServiceInfo) {
                val resolved = serviceInfo.toResolveResult(request)
                if (resolved == null) {
                    MatterSDKLogW(
                        TAG,
                        "api34 serviceInfoCallback update incomplete name=%s host=%s port=%d txt=%d",
                        request.instanceName,
                        serviceInfo.hostAddresses.firstOrNull()?.hostAddress,
                        serviceInfo.port,
                        serviceInfo.attributes?.size ?: 0
                    )
                    return
                }
                MatterSDKLogI(
                    TAG,
                    "api34 serviceInfoCallback resolved name=%s address=%s port=%d txt=%d",
                    request.instanceName,
                    resolved.address,
                    resolved.port,
                    resolved.textEntries?.size ?: 0
                )
                finish(resolved, "resolved")
            }

            override fun onServiceLost() {
                MatterSDKLogW(TAG, "api34 serviceInfoCallback service lost name=%s", request.instanceName)
                finish(null, "service_lost")
            }

            override fun onServiceInfoCallbackUnregistered() {
                MatterSDKLogI(TAG, "api34 serviceInfoCallback unregistered name=%s", request.instanceName)
            }
        }
        appCallbackRef.set(appCallback)
        // The timeout is armed before registering, so a request whose callback never fires still
        // completes.
        val timeoutFuture = SCHEDULER.schedule(
            Runnable {
                MatterSDKLogW(TAG, "api34 serviceInfoCallback timeout name=%s timeout=%d", request.instanceName, timeoutMs)
                finish(null, "timeout")
            },
            timeoutMs,
            TimeUnit.MILLISECONDS
        )
        timeoutFutureRef.set(timeoutFuture)
        try {
            MatterSDKLogI(TAG, "api34 serviceInfoCallback register name=%s type=%s", request.instanceName, request.serviceType)
            // Marked before the call, so a callback that reaches finish on the executor before
            // registerServiceInfoCallback returns can still unregister.
            registered.set(true)
            nsdManager.registerServiceInfoCallback(serviceInfo, EXECUTOR, appCallback)
        } catch (error: Throwable) {
            timeoutFuture.cancel(false)
            MatterSDKLogW(TAG, "api34 serviceInfoCallback register threw name=%s error=%s", request.instanceName, error.message ?: error::class.java.simpleName)
            finish(null, "register_throw")
        }
        // Cancelling stops the timeout and reports null with reason "cancel"; once the request has
        // completed, finish makes this a no-op.
        return SimpleMdnsResolveHandle {
            timeoutFuture.cancel(false)
            finish(null, "cancel")
        }
    }

    private fun NsdServiceInfo.toResolveResult(request: MdnsResolveRequest): MdnsResolveResult? {
        val addresses = hostAddresses.mapNotNull { it.hostAddress }.filter { it.isNotBlank() }.distinct()
        val address = addresses.firstOrNull() ?: return null
        val infoPort = port
        // An empty attribute map becomes null text entries rather than an empty map.
        val texts = attributes?.takeIf { it.isNotEmpty() }?.toMutableMap()
        if (infoPort <= 0) return null
        // When no host name can be read, the address string stands in as the host name.
        val hostName = getHostnameCompat(this) ?: address
        return MdnsResolveResult(
            instanceName = serviceName ?: request.instanceName,
            serviceType = serviceType ?: request.serviceType,
            hostName = hostName,
            address = address,
            addresses = addresses,
            port = infoPort,
            textEntries = texts,
            source = MdnsResolveSource.API34_SERVICE_INFO_CALLBACK
        ).takeIf { it.isUsable }
    }

    // Reads the host name reflectively; returns null when it is unavailable.
    private fun getHostnameCompat(serviceInfo: NsdServiceInfo): String? {
        return runCatching {
            NsdServiceInfo::class.java.getMethod("getHostname").invoke(serviceInfo) as? String
        }.getOrNull()
    }

    private fun unregister(
        appCallback: NsdManager.ServiceInfoCallback?,
        registered: AtomicBoolean,
        reason: String
    ) {
        val callback = appCallback ?: return
        if (!registered.compareAndSet(true, false)) return
        // Failures are logged and swallowed, so finish still reaches callback.onComplete.
        runCatching {
            MatterSDKLogI(TAG, "api34 serviceInfoCallback unregister reason=%s", reason)
            nsdManager.unregisterServiceInfoCallback(callback)
        }.onFailure { error ->
            MatterSDKLogW(TAG, "api34 serviceInfoCallback unregister failed reason=%s error=%s", reason, error.message ?: error::class.java.simpleName)
        }
    }

    companion object {
        private const val DEFAULT_TIMEOUT_MS = 2500L
        private const val TAG = "Api34ServiceInfoCallbackResolver"
        /**
         * Both are companion-level single daemon threads shared by every instance and request.
         * Callbacks and timeouts therefore run one at a time, and these threads do not keep the
         * process alive.
         */
        private val EXECUTOR = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "MatterApi34ServiceInfoCallback").apply { isDaemon = true } }
        private val SCHEDULER: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable, "MatterApi34ServiceInfoTimeout").apply { isDaemon = true } }
    }
}
