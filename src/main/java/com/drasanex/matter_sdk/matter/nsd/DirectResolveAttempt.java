/*
 * Runs one NSD resolve of a service and reports exactly one outcome: the success callback with the
 * resolved info, or the fallback runnable. start() arms a timer on the main looper and then posts
 * the resolveService call there, and both listener callbacks are re-posted to that same looper.
 * The finished flag is shared by the timer, the two listener handlers, the exception path and
 * cancel(), and whichever claims it first decides the outcome while the others return early. A
 * second flag makes sure the fallback runs at most once.
 */
package com.drasanex.matter_sdk.matter.nsd;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.drasanex.matter_sdk.matter.MatterSDKLogger;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Attempts a direct resolveService with a 1200ms timeout.
 * Calls the success callback when resolved; falls back on failure, timeout, missing host or exception.
 */
public class DirectResolveAttempt {

    /**
     * Receives the resolved info only when the resolve succeeded and the result carries a non-null
     * host.
     */
    public interface OnSuccessCallback {
        void onResolved(NsdServiceInfo serviceInfo);
    }

    private static final String TAG = "DirectResolveAttempt";

    public static final long DIRECT_RESOLVE_TIMEOUT_MS = 1200L;

    private final NsdManager nsdManager;
    private final NsdServiceInfo serviceInfo;
    private final long callbackHandle;
    private final long contextHandle;
    private final OnSuccessCallback onSuccess;
    private final Runnable onFallback;
    private final long startTimeMs;

    /**
     * Set once by whichever path ends the attempt first (timeout, success, failure, exception or
     * cancel()). Every later path sees it already true and does nothing.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Guards onFallback separately from finished, so the fallback runs at most once even if
     * triggerFallback is reached more than once.
     */
    private final AtomicBoolean fallbackStarted = new AtomicBoolean(false);
    private Runnable timeoutRunnable;

    private final Handler mainHandler;

    public DirectResolveAttempt(@NonNull NsdManager nsdManager,
                                @NonNull NsdServiceInfo serviceInfo,
                                long callbackHandle,
                                long contextHandle,
                                @NonNull OnSuccessCallback onSuccess,
                                @NonNull Runnable onFallback) {
        this.nsdManager = nsdManager;
        this.serviceInfo = serviceInfo;
        this.callbackHandle = callbackHandle;
        this.contextHandle = contextHandle;
        this.onSuccess = onSuccess;
        this.onFallback = onFallback;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The clock starts at construction rather than in start(), so every logged cost also
        // includes any delay before start() is called.
        this.startTimeMs = SystemClock.elapsedRealtime();
    }

    /**
     * Call once. The timer is armed before the resolve is posted, so the 1200 ms budget also
     * covers the time the posted call waits in the main queue.
     */
    public void start() {
        MatterSDKLogger.getInstance().info(TAG, "[nsd][phase2] direct_start h=" + callbackHandle
                + " st=" + serviceInfo.getServiceType()
                + " name=" + serviceInfo.getServiceName());
        // If this fires first, it claims finished and falls back with reason "timeout". Any
        // listener result that arrives later is then ignored.
        timeoutRunnable = () -> {
            if (!finished.compareAndSet(false, true)) return;
            long costMs = SystemClock.elapsedRealtime() - startTimeMs;
            MatterSDKLogger.getInstance().warn(TAG, "[nsd][phase2] direct_timeout h=" + callbackHandle + " cost=" + costMs + "ms");
            triggerFallback("timeout");
        };
        mainHandler.postDelayed(timeoutRunnable, DIRECT_RESOLVE_TIMEOUT_MS);
        NsdManager.ResolveListener listener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                // Both callbacks are re-posted to the main looper, so outcome handling and
                // cancelTimeout run on the same thread as the timer.
                mainHandler.post(() -> handleResolveFailed(info, errorCode));
            }

            @Override
            public void onServiceResolved(NsdServiceInfo info) {
                mainHandler.post(() -> handleServiceResolved(info));
            }
        };
        mainHandler.post(() -> {
            // cancel() or the timeout may already have ended the attempt before this posted task
            // runs. In that case resolveService is never called.
            if (finished.get()) {
                MatterSDKLogger.getInstance().debug(TAG, "[nsd][phase2] direct_start skipped (already finished) h=" + callbackHandle);
                return;
            }
            try {
                nsdManager.resolveService(serviceInfo, listener);
            } catch (Exception e) {
                MatterSDKLogger.getInstance().warn(TAG, "[nsd][phase2] direct_fail h=" + callbackHandle
                        + " error=resolveService threw: " + e.getMessage());
                // The exception path also claims finished first, so it cannot fall back a second
                // time if the timeout fires at nearly the same moment.
                if (finished.compareAndSet(false, true)) {
                    cancelTimeout();
                    triggerFallback("exception");
                }
            }
        });
    }

    /**
     * Only marks the attempt as finished and removes the timer. A resolve already in flight is not
     * stopped, but its result is dropped by the finished check, and neither callback runs.
     */
    public void cancel() {
        if (finished.compareAndSet(false, true)) {
            cancelTimeout();
        }
    }

    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    /**
     * A resolve with no host counts as a failure. For example, a non-null info whose getHost()
     * returns null falls back with reason "missing_host" instead of calling onSuccess.
     */
    final void handleServiceResolved(NsdServiceInfo info) {
        if (!finished.compareAndSet(false, true)) return;
        cancelTimeout();
        long costMs = SystemClock.elapsedRealtime() - startTimeMs;
        InetAddress host = info.getHost();
        if (host == null) {
            MatterSDKLogger.getInstance().warn(TAG, "[nsd][phase2] direct_fail h=" + callbackHandle
                    + " error=missing_host cost=" + costMs + "ms");
            triggerFallback("missing_host");
            return;
        }
        MatterSDKLogger.getInstance().info(TAG, "[nsd][phase2] direct_success h=" + callbackHandle
                + " host=" + host.getHostAddress()
                + " port=" + info.getPort()
                + " cost=" + costMs + "ms");
        onSuccess.onResolved(info);
    }

    /**
     * The reason string embeds the platform error code, so code 3 becomes "error_3".
     */
    final void handleResolveFailed(NsdServiceInfo info, int errorCode) {
        if (!finished.compareAndSet(false, true)) return;
        cancelTimeout();
        long costMs = SystemClock.elapsedRealtime() - startTimeMs;
        MatterSDKLogger.getInstance().warn(TAG, "[nsd][phase2] direct_fail h=" + callbackHandle
                + " error=" + errorCode
                + " cost=" + costMs + "ms");
        triggerFallback("error_" + errorCode);
    }

    private void triggerFallback(String reason) {
        if (!fallbackStarted.compareAndSet(false, true)) return;
        MatterSDKLogger.getInstance().info(TAG, "[nsd][phase2] fallback_start h=" + callbackHandle
                + " reason=" + reason);
        onFallback.run();
    }
}
