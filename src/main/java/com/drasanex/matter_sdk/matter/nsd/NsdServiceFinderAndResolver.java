/*
 * Looks up one named DNS-SD service instance and reports where it lives. It holds the multicast
 * lock, browses for the target's type through NsdManager, and takes the first found instance whose
 * name equals the target's. It then stops browsing and resolves that instance through a backend
 * from MdnsResolveBackendFactory, reporting to ChipMdnsCallback.handleServiceResolve with nulls on
 * failure. Three scheduled timers (browse, stop-callback fallback, resolve), a set of atomics and
 * volatile futures are shared between NSD callbacks and scheduler threads. Each ending path passes
 * through completionGuard.begin(), cancels pending work, releases the multicast lock, schedules
 * release of the resolver slot after a cooldown, and runs onFinished.
 */
package com.drasanex.matter_sdk.matter.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import chip.platform.ChipMdnsCallback;

import com.drasanex.matter_sdk.matter.MatterSDKLogger;
import com.drasanex.matter_sdk.matter.nsd.resolve.MdnsResolveBackend;
import com.drasanex.matter_sdk.matter.nsd.resolve.MdnsResolveBackendFactory;
import com.drasanex.matter_sdk.matter.nsd.resolve.MdnsResolveHandle;
import com.drasanex.matter_sdk.matter.nsd.resolve.MdnsResolveRequest;
import com.drasanex.matter_sdk.matter.nsd.resolve.MdnsResolveResult;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The instance is itself the DiscoveryListener given to discoverServices and to every
 * stopServiceDiscovery call, so NSD callbacks for this lookup arrive on these methods.
 */
class NsdServiceFinderAndResolver implements NsdManager.DiscoveryListener {

    private static final String TAG = NsdServiceFinderAndResolver.class.getSimpleName();
    /**
     * Delay after start() before the browse timer stops discovery and, if no matching instance was
     * accepted, finishes with a null result.
     */
    private static final long BROWSE_TIMEOUT_MS = 5_000;
    /**
     * Delay after a match before the fallback timer stops discovery itself and starts the resolve
     * if onDiscoveryStopped has not done so.
     */
    private static final long STOP_CALLBACK_TIMEOUT_MS = 5_000;
    /**
     * Budget for the resolve phase, armed in startResolveWindow before the backend is started.
     */
    private static final long RESOLVE_TIMEOUT_MS = 30_000;
    /**
     * Only used to log a diagnostic when the accepted instance was seen more than this long before
     * the resolve starts; it never blocks the resolve.
     */
    private static final long FRESHNESS_WINDOW_MS = 7_000;
    /**
     * Cooldown before signalFree for every ending except a resolve timeout; finishNull with
     * RESOLVE_TIMEOUT uses the longer value below.
     */
    private static final long COOLDOWN_AFTER_RESOLVE_MS = 100L;
    private static final long COOLDOWN_AFTER_TIMEOUT_MS = 400L;

    private final @Nullable Context appContext;
    private final NsdManager nsdManager;
    private final NsdServiceInfo targetServiceInfo;
    private final long callbackHandle;
    private final long contextHandle;
    private final ChipMdnsCallback chipMdnsCallback;
    private final WifiManager.MulticastLock multicastLock;
    /**
     * When null, releaseResolverWithCooldown returns at once and no slot is ever signalled free.
     */
    private final @Nullable NsdManagerServiceResolver.NsdManagerResolverAvailState nsdManagerResolverAvailState;
    private final MdnsDiagnosticsHook diagnosticsHook;
    private final @Nullable Runnable onFinished;
    /**
     * Every ending path calls begin() and returns when it is false; timers and callbacks check
     * isDone() to drop late work.
     */
    private final CompletionGuard completionGuard = new CompletionGuard();
    private final NsdTaskFinalizer finalizer = new NsdTaskFinalizer();
    /**
     * Set once by releaseResolverWithCooldown so signalFree is scheduled at most once, even when
     * cancel and a finish path both run.
     */
    private final AtomicBoolean resolverReleaseScheduled = new AtomicBoolean(false);

    /**
     * Browse-timeout future; each path that takes it reads it, sets the field to null, then
     * cancels it, so the timer is cancelled once.
     */
    private volatile java.util.concurrent.ScheduledFuture<?> stopDiscoveryRunnable;
    /**
     * Holds the accepted instance between onServiceFound and the start of the resolve; set only
     * from null by compareAndSet and emptied with getAndSet(null) when the resolve is claimed.
     */
    private final AtomicReference<NsdServiceInfo> discoveredServiceInfo = new AtomicReference<>(null);
    /**
     * Elapsed-realtime of the accepted match; zero means nothing has been accepted yet.
     */
    private final AtomicLong lastSeenMs = new AtomicLong(0L);
    /**
     * Claimed with compareAndSet(false, true) by onDiscoveryStopped or the stop-callback timer, so
     * only the first of the two starts the resolve.
     */
    private final AtomicBoolean resolveStarted = new AtomicBoolean(false);
    private volatile java.util.concurrent.ScheduledFuture<?> resolveTimeoutFuture = null;
    private volatile java.util.concurrent.ScheduledFuture<?> stopCallbackTimeoutFuture = null;
    /**
     * Handle of the running backend resolve, kept so ending paths can cancel it.
     */
    private volatile @Nullable MdnsResolveHandle activeResolveHandle = null;

    /**
     * The tag is added to the release reason in logs, and RESOLVE_TIMEOUT selects the longer
     * cooldown.
     */
    public enum FinishReason {
        RESOLVE_TIMEOUT("resolveTimeout"),
        OTHER("other");

        final String tag;

        FinishReason(String tag) {
            this.tag = tag;
        }
    }

    /**
     * Same as the full constructor with no onFinished runnable.
     */
    public NsdServiceFinderAndResolver(
        @Nullable Context appContext,
        NsdManager nsdManager,
        NsdServiceInfo targetServiceInfo,
        long callbackHandle,
        long contextHandle,
        ChipMdnsCallback chipMdnsCallback,
        WifiManager.MulticastLock multicastLock,
        NsdManagerServiceResolver.NsdManagerResolverAvailState nsdManagerResolverAvailState,
        @Nullable MdnsDiagnosticsHook diagnosticsHook) {
        this(appContext, nsdManager, targetServiceInfo, callbackHandle, contextHandle, chipMdnsCallback, multicastLock,
            nsdManagerResolverAvailState, diagnosticsHook, null);
    }

    public NsdServiceFinderAndResolver(
        @Nullable Context appContext,
        NsdManager nsdManager,
        NsdServiceInfo targetServiceInfo,
        long callbackHandle,
        long contextHandle,
        ChipMdnsCallback chipMdnsCallback,
        WifiManager.MulticastLock multicastLock,
        NsdManagerServiceResolver.NsdManagerResolverAvailState nsdManagerResolverAvailState,
        @Nullable MdnsDiagnosticsHook diagnosticsHook,
        @Nullable Runnable onFinished) {
        this.appContext = appContext;
        this.nsdManager = nsdManager;
        this.targetServiceInfo = targetServiceInfo;
        this.callbackHandle = callbackHandle;
        this.contextHandle = contextHandle;
        this.chipMdnsCallback = chipMdnsCallback;
        this.multicastLock = multicastLock;
        this.nsdManagerResolverAvailState = nsdManagerResolverAvailState;
        // Substituting NOOP lets hook calls below skip null checks.
        this.diagnosticsHook = diagnosticsHook != null ? diagnosticsHook : MdnsDiagnosticsHook.NOOP;
        this.onFinished = onFinished;
    }

    /**
     * Groups the three ways a lookup ends with a result; each checks its input, then
     * completionGuard, then cleans up, posts the callback and releases resources.
     */
    public final class NsdTaskFinalizer {
        private NsdTaskFinalizer() {}

        /**
         * Stops the fallback timer, the resolve timer and any running backend resolve so none of
         * them can finish again after a result is chosen.
         */
        private void cleanupBeforeCallback() {
            cancelStopCallbackTimeout();
            cancelResolveTimeout();
            cancelActiveResolveHandle();
        }

        /**
         * Runs after the callback is posted; the lock goes first and the resolver slot is freed
         * later by the scheduler.
         */
        private void releaseAfterCallback(long cooldownMs, String reason) {
            releaseMulticastLockIfHeld();
            releaseResolverWithCooldown(cooldownMs, reason);
        }

        /**
         * Ends with no address: the callback gets the target's own name and type, null host,
         * address and text entries, and port 0.
         */
        public void finishNull(FinishReason reason) {
            if (!completionGuard.begin()) return;

            // Cleared so a timer that reads it later finds nothing left to resolve.
            discoveredServiceInfo.set(null);
            cancelStopCallbackTimeout();
            cancelResolveTimeout();
            cancelActiveResolveHandle();

            // Read-then-null before cancelling so another path does not cancel or reuse the same
            // browse timer.
            java.util.concurrent.ScheduledFuture<?> stopFuture = stopDiscoveryRunnable;
            stopDiscoveryRunnable = null;
            if (stopFuture != null) {
                stopFuture.cancel(false);
            }

            // callback on main thread
            NsdExecutors.MAIN.post(() -> chipMdnsCallback.handleServiceResolve(
                targetServiceInfo.getServiceName(), targetServiceInfo.getServiceType(),
                null, null, 0, null, callbackHandle, contextHandle));

            releaseMulticastLockIfHeld();

            // A resolve timeout waits 400 ms before freeing the resolver slot; OTHER waits 100 ms.
            final long cooldownMs =
                (reason == FinishReason.RESOLVE_TIMEOUT) ? COOLDOWN_AFTER_TIMEOUT_MS : COOLDOWN_AFTER_RESOLVE_MS;
            releaseResolverWithCooldown(cooldownMs, "finishNull:" + reason.tag);
            markResolveTaskFinished();
        }

        /**
         * A null service or name cannot be reported by name, so it is turned into finishNull
         * before completionGuard is touched; begin() then runs once, inside finishNull.
         */
        public void finishResolveFailed(NsdServiceInfo lastSeen, int errorCode) {
            if (lastSeen == null || lastSeen.getServiceName() == null) {
                MatterSDKLogger.getInstance().warn(TAG,
                    "finishResolveFailed: null service info, errorCode=" + errorCode
                        + ", fallback to finishNull");
                finishNull(FinishReason.OTHER);
                return;
            }
            if (!completionGuard.begin()) return;
            cleanupBeforeCallback();

            MatterSDKLogger.getInstance().warn(TAG,
                "Failed to resolve service '" + lastSeen.getServiceName() + "': " + errorCode);
            diagnosticsHook.onResolveFailed(lastSeen.getServiceName(), lastSeen.getServiceType());

            // Reports the instance name that was seen with the target's type, and no host, address
            // or port.
            NsdExecutors.MAIN.post(() -> chipMdnsCallback.handleServiceResolve(
                lastSeen.getServiceName(), targetServiceInfo.getServiceType(),
                null, null, 0, null, callbackHandle, contextHandle));

            releaseAfterCallback(COOLDOWN_AFTER_RESOLVE_MS, "resolveFailed");
            markResolveTaskFinished();
        }

        /**
         * A result with no instance name, no address or a port of zero or below is treated as no
         * result, e.g. port 0 goes to finishNull(OTHER).
         */
        public void finishSuccess(MdnsResolveResult result) {
            if (result == null
                || result.getInstanceName() == null
                || result.getAddress() == null
                || result.getPort() <= 0) {
                MatterSDKLogger.getInstance().warn(TAG,
                    "finishSuccess: invalid shared result, fallback to finishNull");
                finishNull(FinishReason.OTHER);
                return;
            }
            if (!completionGuard.begin()) return;
            cleanupBeforeCallback();

            MatterSDKLogger.getInstance().info(TAG,
                "Resolved service '" + result.getInstanceName()
                    + "' to " + result.getAddress()
                    + ", type : " + result.getServiceType()
                    + ", source=" + result.getSource().getLogName());
            diagnosticsHook.onResolved(
                result.getInstanceName(),
                result.getServiceType(),
                result.getAddress(),
                result.getAddresses());

            // The type passed on is the target's, not the one carried by the result.
            NsdExecutors.MAIN.post(() -> chipMdnsCallback.handleServiceResolve(
                result.getInstanceName(),
                targetServiceInfo.getServiceType(),
                result.getHostName(),
                result.getAddress(),
                result.getPort(),
                result.getTextEntries(),
                callbackHandle,
                contextHandle));

            releaseAfterCallback(COOLDOWN_AFTER_RESOLVE_MS,
                "resolved:" + result.getSource().getLogName());
            markResolveTaskFinished();
        }
    }

    /**
     * Returns Long.MAX_VALUE when nothing was ever accepted, otherwise milliseconds since the
     * match; only onServiceLost logs it.
     */
    private long getLastSeenGapMs() {
        final long last = lastSeenMs.get();
        return (last == 0L) ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - last;
    }

    /**
     * Names which path reached the resolve gate; the tag appears in the gate's log lines.
     */
    public enum ResolveGatePath { ON_DISCOVERY_STOPPED("onDiscoveryStopped"), STOP_CALLBACK_TIMEOUT("stopCallbackTimeout"); final String tag; ResolveGatePath(String tag){this.tag=tag;} }


    /**
     * Takes the future and nulls the field first, so a second call finds nothing; cancel(false)
     * does not interrupt a timer already running.
     */
    private void cancelStopCallbackTimeout() {
        java.util.concurrent.ScheduledFuture<?> f = stopCallbackTimeoutFuture;
        stopCallbackTimeoutFuture = null;
        if (f != null) {
            f.cancel(false);
        }
    }

    private void cancelResolveTimeout() {
        java.util.concurrent.ScheduledFuture<?> f = resolveTimeoutFuture;
        resolveTimeoutFuture = null;
        if (f != null) {
            f.cancel(false);
        }
    }

    /**
     * The handle is cleared before cancel() so a throwing cancel is logged and still never
     * retried.
     */
    private void cancelActiveResolveHandle() {
        MdnsResolveHandle handle = activeResolveHandle;
        activeResolveHandle = null;
        if (handle == null) {
            return;
        }
        try {
            handle.cancel();
        } catch (Exception e) {
            MatterSDKLogger.getInstance().warn(TAG, "active mDNS resolve cancel failed: " + e);
        }
    }

    /**
     * Returns true if we must abort (caller should return).
     * Returns false if safe to continue with resolve.
     */
    private boolean guardResolveFreshnessAndValidity(@Nullable NsdServiceInfo serviceInfo, ResolveGatePath path) {
        // Reached with null when a path found nothing pending; whether that ends the lookup
        // depends on resolveStarted.
        if (serviceInfo == null) {
            // Non-fatal if resolveStarted already true -> someone else will finish.
            if (resolveStarted.get()) return true;
            MatterSDKLogger.getInstance().warn(TAG,
                path.tag + ": no service info (maybe lost/cleared); aborting resolve.");
            // Nothing was found and no resolve was claimed, so the lookup ends with a null result.
            finishNull();
            return true;
        }

        final long last = lastSeenMs.get();
        final long now = SystemClock.elapsedRealtime();
        // Example: match at 1,000 ms elapsed and gate at 9,000 ms gives gapMs 8,000, above the
        // 7,000 window, so the diagnostic is logged; gapMs is -1 when nothing was seen.
        final long gapMs = (last == 0L) ? -1L : (now - last);

        if (last == 0L || gapMs > FRESHNESS_WINDOW_MS) {
            final String msg =
                "[FreshnessDiag] path=" + path.tag +
                    " gapMs=" + gapMs +
                    " windowMs=" + FRESHNESS_WINDOW_MS +
                    " resolveStarted=" + resolveStarted.get() +
                    " targetName=" + targetServiceInfo.getServiceName() +
                    " foundName=" + serviceInfo.getServiceName();
            MatterSDKLogger.getInstance().warn(TAG, msg);
            // Diagnostics only: still allow resolve.
        }
        return false;
    }
    /**
     * Called last by every ending path; an exception from onFinished is logged and not passed on.
     */
    private void markResolveTaskFinished() {
        Runnable onFinished = this.onFinished;
        if (onFinished == null) {
            return;
        }
        try {
            onFinished.run();
        } catch (Exception e) {
            MatterSDKLogger.getInstance().warn(TAG, "resolve finish callback failed: " + e);
        }
    }

    /**
     * Checks isHeld() first because paths may reach release after the lock was already released.
     */
    private void releaseMulticastLockIfHeld() {
        try {
            if (multicastLock.isHeld()) {
                multicastLock.release();
            }
        } catch (Exception e) {
            MatterSDKLogger.getInstance().warn(TAG, "multicastLock release failed: " + e);
        }
    }

    /**
     * Frees the resolver slot after a delay so the next lookup does not start at once, e.g. 100 ms
     * after a success.
     */
    private void releaseResolverWithCooldown(long cooldownMs, String reason) {
        if (nsdManagerResolverAvailState == null) {
            return;
        }
        // Idempotent: ensure signalFree() executes at most once per service resolve task.
        if (!resolverReleaseScheduled.compareAndSet(false, true)) {
            return;
        }

        // A negative cooldown is clamped to zero and so runs at once.
        final long delay = Math.max(0L, cooldownMs);
        MatterSDKLogger.getInstance().info(TAG, "resolver release scheduled in " + delay + " ms, reason=" + reason
            + " service=" + targetServiceInfo.getServiceName());

        try {
            NsdExecutors.SCHEDULER.schedule(() -> {
                MatterSDKLogger.getInstance().info(TAG, "resolver release now, reason=" + reason
                    + " service=" + targetServiceInfo.getServiceName());
                try {
                    // A throwing signalFree is logged so the scheduler thread is not affected.
                    nsdManagerResolverAvailState.signalFree();
                } catch (Exception e) {
                    MatterSDKLogger.getInstance().warn(TAG,
                        "signalFree threw during resolver release: " + e);
                }
            }, delay, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // Fail-safe: if scheduler is rejected/shutdown, do not block acquiring the next resolver.
            MatterSDKLogger.getInstance().warn(TAG,
                "resolver release scheduling failed, fallback immediate signalFree: " + e);
            // When scheduling is rejected the slot is freed at once instead of never.
            try {
                nsdManagerResolverAvailState.signalFree();
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Parameters shadow the fields of the same names and are passed through unchanged.
     */
    private void startResolveWindow(NsdServiceInfo serviceInfo, long callbackHandle, long contextHandle, ChipMdnsCallback chipMdnsCallback) {
        // The browse timer is cancelled so it cannot stop or finish the lookup during the resolve.
        java.util.concurrent.ScheduledFuture<?> sf = stopDiscoveryRunnable;
        stopDiscoveryRunnable = null;
        if (sf != null) sf.cancel(false);

        // Armed before the backend starts so the 30,000 ms budget also covers a backend that never
        // calls back.
        resolveTimeoutFuture = NsdExecutors.SCHEDULER.schedule(new Runnable() {
            @Override
            public void run() {
                // A result or cancel already ended the lookup, so the timer does nothing.
                if (completionGuard.isDone()) return;
                MatterSDKLogger.getInstance().warn(TAG, "Resolve timed out after " + RESOLVE_TIMEOUT_MS + " ms");
                finishNull(FinishReason.RESOLVE_TIMEOUT);
            }
        }, RESOLVE_TIMEOUT_MS, TimeUnit.MILLISECONDS);

        startSharedResolve(serviceInfo, callbackHandle, contextHandle, chipMdnsCallback);
    }

    /**
     * Checks completionGuard first because a timeout or cancel may have ended the lookup between
     * the gate and this call.
     */
    private void startSharedResolve(NsdServiceInfo serviceInfo, long callbackHandle, long contextHandle, ChipMdnsCallback chipMdnsCallback) {
        if (completionGuard.isDone()) return;
        try {
            MdnsResolveBackend backend =
                MdnsResolveBackendFactory.create(appContext, Build.VERSION.SDK_INT);
            MatterSDKLogger.getInstance().info(TAG,
                "shared mDNS resolve start service=" + serviceInfo.getServiceName()
                    + " type=" + serviceInfo.getServiceType());
            // The request carries the found instance's name with the target's type and the full
            // found NsdServiceInfo.
            activeResolveHandle = backend.resolve(
                new MdnsResolveRequest(
                    serviceInfo.getServiceName(),
                    targetServiceInfo.getServiceType(),
                    serviceInfo),
                result -> {
                    // Results arriving after a timeout or cancel are dropped.
                    if (completionGuard.isDone()) {
                        return;
                    }
                    if (result == null || !result.isUsable()) {
                        MatterSDKLogger.getInstance().warn(TAG,
                            "shared mDNS resolve failed service=" + serviceInfo.getServiceName()
                                + " type=" + serviceInfo.getServiceType());
                        // The backend gives no NSD error code here, so -1 is passed for logging.
                        finalizer.finishResolveFailed(serviceInfo, -1);
                        return;
                    }
                    MatterSDKLogger.getInstance().info(TAG,
                        "shared mDNS resolve success source=" + result.getSource().getLogName()
                            + " service=" + result.getInstanceName()
                            + " address=" + result.getAddress()
                            + " port=" + result.getPort());
                    finalizer.finishSuccess(result);
                });
        } catch (Throwable t) {
            MatterSDKLogger.getInstance().warn(TAG, "shared mDNS resolve start failed: " + t);
            finishNull(FinishReason.OTHER);
        }
    }


    /**
     * Ends the lookup without posting any callback to ChipMdnsCallback, and does nothing if an
     * ending path already won completionGuard.
     */
    public void cancel() {
        if (!completionGuard.begin()) return;

        MatterSDKLogger.getInstance().info(TAG,
            "cancel lookup service=" + targetServiceInfo.getServiceName() + " handle=" + callbackHandle);

        // Stop discovery and clear transient state.
        discoveredServiceInfo.set(null);
        cancelStopCallbackTimeout();
        cancelResolveTimeout();
        cancelActiveResolveHandle();
        java.util.concurrent.ScheduledFuture<?> sf = stopDiscoveryRunnable;
        stopDiscoveryRunnable = null;
        if (sf != null) sf.cancel(false);

        // Discovery is stopped here as well, since cancel can arrive while browsing is still
        // running.
        NsdCalls.stopServiceDiscovery(nsdManager, TAG, this);

        releaseMulticastLockIfHeld();

        // Release resolver slot with a small cooldown window.
        releaseResolverWithCooldown(COOLDOWN_AFTER_RESOLVE_MS, "cancel");
        markResolveTaskFinished();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onDiscoveryStarted(String serviceType) {
        MatterSDKLogger.getInstance().debug(TAG, "Service discovery started. regType: " + serviceType);
    }

    /**
     * Normal route to the resolve: NSD confirms the stop that onServiceFound or the browse timer
     * requested.
     */
    @Override
    public void onDiscoveryStopped(String serviceType) {
        MatterSDKLogger.getInstance().info(TAG, "Discovery stopped: " + serviceType
            + ", discoveredServiceInfo: " + String.valueOf(discoveredServiceInfo.get()));
        // Cancelled before the done check since the stop callback it waits for has arrived either
        // way.
        cancelStopCallbackTimeout();
        if (completionGuard.isDone()) return;

        NsdServiceInfo serviceInfo = discoveredServiceInfo.get();
        // Only one of this callback and the stop-callback timer wins the claim; the instance is
        // then taken from the field so it is resolved once.
        if (serviceInfo != null && resolveStarted.compareAndSet(false, true)) {
            serviceInfo = discoveredServiceInfo.getAndSet(null);

            if (guardResolveFreshnessAndValidity(serviceInfo, ResolveGatePath.ON_DISCOVERY_STOPPED)) {
                return;
            }

            startResolveWindow(serviceInfo, callbackHandle, contextHandle, chipMdnsCallback);
        } else if (serviceInfo == null) {
            guardResolveFreshnessAndValidity(null, ResolveGatePath.ON_DISCOVERY_STOPPED);
        }
    }

    /**
     * Accepts only the first instance whose name equals the target's, then arranges to stop
     * browsing and resolve it.
     */
    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
        if (completionGuard.isDone()) return;

        if (serviceInfo == null || serviceInfo.getServiceName() == null) {
            MatterSDKLogger.getInstance().debug(TAG, "onServiceFound: null service/name, ignoring");
            return;
        }

        String target = targetServiceInfo.getServiceName();
        String found = serviceInfo.getServiceName();

        // Only accept the target service, but never usurp an already-accepted discoveredServiceInfo.
        if (target == null || !target.equals(found) || !discoveredServiceInfo.compareAndSet(null, serviceInfo)) {
            MatterSDKLogger.getInstance().debug(TAG,
                "onServiceFound: not target or already set, ignoring " + serviceInfo);
            return;
        }
        // Recorded only for the accepted instance, as the base for freshness and lost-service
        // gaps.
        lastSeenMs.set(SystemClock.elapsedRealtime());
        MatterSDKLogger.getInstance().debug(TAG, "onServiceFound: found target service " + serviceInfo);

        // Cancel the browse timeout only (no resolve budget started yet)
        if (stopDiscoveryRunnable!= null && stopDiscoveryRunnable.cancel(false)) {
            stopDiscoveryRunnable = null;
            NsdCalls.stopServiceDiscovery(nsdManager, TAG, this);
        }

        // Fallback for when onDiscoveryStopped never arrives: after 5,000 ms it claims the resolve
        // itself.
        stopCallbackTimeoutFuture = NsdExecutors.SCHEDULER.schedule(() -> {
            stopCallbackTimeoutFuture = null;
            if (completionGuard.isDone()) return;

            NsdServiceInfo pending = discoveredServiceInfo.get();
            // The same claim as onDiscoveryStopped, so whichever runs first starts the resolve and
            // the other does nothing.
            if (pending != null && resolveStarted.compareAndSet(false, true)) {
                pending = discoveredServiceInfo.getAndSet(null);
                if (guardResolveFreshnessAndValidity(pending, ResolveGatePath.STOP_CALLBACK_TIMEOUT)) {
                    return;
                }
                MatterSDKLogger.getInstance().warn(TAG,
                    "Stop callback missing; forcing stop + resolve for target: " + pending);
                try {
                    // Stop is requested again for this path, and an exception is logged so the
                    // resolve still starts.
                    NsdCalls.stopServiceDiscovery(nsdManager, TAG, this);
                } catch (Exception e) {
                    MatterSDKLogger.getInstance().warn(TAG,
                        "stopServiceDiscovery threw on stop-callback timeout: " + e);
                }
                startResolveWindow(pending, callbackHandle, contextHandle, chipMdnsCallback);
            } else if (pending == null) {
                guardResolveFreshnessAndValidity(null, ResolveGatePath.STOP_CALLBACK_TIMEOUT);
            }
        }, STOP_CALLBACK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }


    /**
     * A lost instance does not end the lookup or clear the accepted instance; it is only logged
     * with the gap since the match.
     */
    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        if (completionGuard.isDone()) return;

        final long gapMs = getLastSeenGapMs();
        MatterSDKLogger.getInstance().warn(TAG,
            "Service lost (diagnostics-only): " + serviceInfo + ", gapSinceLastSeenMs=" + gapMs
                + ", target=" + targetServiceInfo.getServiceName());
    }

    /**
     * Clears both discovery timers so neither fires after the lookup ends with a null result.
     */
    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        MatterSDKLogger.getInstance().error(TAG,
            "Discovery failed to start asynchronously, finish lookup without legacy fallback: Error code: " + errorCode);
        java.util.concurrent.ScheduledFuture<?> sf = stopDiscoveryRunnable;
        stopDiscoveryRunnable = null;
        if (sf != null) {
            sf.cancel(false);
        }
        cancelStopCallbackTimeout();
        finishNull();
    }

    /**
     * Also treated as the end of the lookup, clearing the timers first so the browse timer cannot
     * issue another stop.
     */
    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        MatterSDKLogger.getInstance().error(TAG, "Discovery failed to stop: Error code: " + errorCode);
        java.util.concurrent.ScheduledFuture<?> sf = stopDiscoveryRunnable;
        stopDiscoveryRunnable = null; // avoid double-stop on timer
        if(sf != null) sf.cancel(false);
        cancelStopCallbackTimeout();
        finishNull();
    }

    /**
     * Must be called once to begin: takes the multicast lock, arms the browse timer, then starts
     * discovery.
     */
    public void start() {
        MatterSDKLogger.getInstance().debug(TAG,
            "start on thread=" + Thread.currentThread().getName());
        multicastLock.acquire();

        // Captured because inside the anonymous Runnable this refers to the Runnable, not the
        // listener.
        NsdServiceFinderAndResolver serviceFinderResolver = this;
        stopDiscoveryRunnable = NsdExecutors.SCHEDULER.schedule(new Runnable() {
            @Override
            public void run() {
                if (completionGuard.isDone()) return;

                MatterSDKLogger.getInstance().debug(TAG, "Service discovery timed out after " + BROWSE_TIMEOUT_MS + " ms");
                try {
                    NsdCalls.stopServiceDiscovery(nsdManager, TAG, serviceFinderResolver);
                } catch (Exception e) {
                    MatterSDKLogger.getInstance().warn(TAG, "stopServiceDiscovery threw on browse timeout: " + e);
                }

                // If resolve already started, do NOT finishNull() (that would drop a valid resolve).
                if (resolveStarted.get()) {
                    MatterSDKLogger.getInstance().debug(TAG, "Browse timeout ignored: resolve already started");
                    return;
                }

                // Only finish as null if we truly haven't found/accepted any service to resolve.
                if (discoveredServiceInfo.get() == null) {
                    diagnosticsHook.onBrowseTimeout(targetServiceInfo.getServiceName(), targetServiceInfo.getServiceType());
                    finishNull();
                }
            }
        }, BROWSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);


        // Armed timer is kept until this call returns; a false return means no callbacks will
        // come, so the timer is cancelled and the lookup ends with a null result.
        if (!NsdCalls.discoverServices(appContext, nsdManager, TAG, targetServiceInfo.getServiceType(), this)) {
            MatterSDKLogger.getInstance().error(TAG,
                "discoverServices returned false, finish lookup without legacy fallback; name="
                    + targetServiceInfo.getServiceName()
                    + " type="
                    + targetServiceInfo.getServiceType());
            if (stopDiscoveryRunnable != null) {
                boolean cancelled = stopDiscoveryRunnable.cancel(false);
                stopDiscoveryRunnable = null;
                MatterSDKLogger.getInstance().debug(TAG, "stopDiscoveryRunnable cancel=" + cancelled);
            }
            finishNull();
        }
    }

    /**
     * Shorthand for a null result with reason OTHER and the 100 ms cooldown.
     */
    private void finishNull() {
        finalizer.finishNull(FinishReason.OTHER);
    }

    /**
     * Passes the reason on so the cooldown is chosen from it.
     */
    private void finishNull(FinishReason reason) {
        finalizer.finishNull(reason);
    }
}
