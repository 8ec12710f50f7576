/*
 * Discovers DNS-SD services of one type through Android's NsdManager for the CHIP native layer,
 * and reports the found service names through ChipMdnsCallback.handleServiceBrowse. Every public
 * entry point posts its work to the main looper, and every NsdManager listener event is posted
 * there too, so callbackMap, the per-discovery flags and the timers are touched on a single
 * thread. Starting a discovery puts an NsdManagerDiscovery into callbackMap under its
 * callbackHandle and takes a reference on the multicast lock. finishDiscoveryOnMain then removes
 * that entry, returns the lock reference and, when asked, delivers the collected names. Browse
 * calls arm a deadline that triggers a stop, and each stop arms a watchdog that finishes the
 * discovery if NsdManager never confirms it. Deferred work first checks that callbackMap still
 * holds the same discovery object, so late events from an earlier discovery are dropped.
 */
package com.drasanex.matter_sdk.matter.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import chip.platform.ChipMdnsCallback;
import chip.platform.ServiceBrowser;

import com.drasanex.matter_sdk.matter.MatterSDKLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class NsdManagerServiceBrowser implements ServiceBrowser, StopDiscoverCapable, LiveBrowseCapable {

    private static final String TAG = "NsdManagerServiceBrowser";
    /**
     * Watchdog delay in milliseconds between asking NsdManager to stop and forcing the finish when
     * onDiscoveryStopped has not arrived.
     */
    private static final long STOP_DISCOVERY_TIMEOUT = 5000;

    private final NsdManager nsdManager;
    private final Handler mainHandler;
    /**
     * Holds active discoveries by callbackHandle and is only accessed on the main thread. An entry
     * lives from start until finishDiscoveryOnMain, so an identity comparison against it tells a
     * current discovery from a stale one.
     */
    private final HashMap<Long, NsdManagerDiscovery> callbackMap;
    /**
     * Timers keyed by callbackHandle, used first for the browse deadline and then for the stop
     * watchdog. The handle's timer is cancelled when a stop begins and again on finish, so an old
     * timer does not fire into a later phase.
     */
    private final TimeoutScheduler<Long> browseTimeouts;
    private final WifiManager.MulticastLock multicastLock;
    /**
     * Browse deadline in milliseconds: BROWSE_SERVICE_TIMEOUT (5000) unless the two-argument
     * constructor supplies one.
     */
    private final long timeout;

    private static final long BROWSE_SERVICE_TIMEOUT = 5000;

    public NsdManagerServiceBrowser(Context context){
        this(context, BROWSE_SERVICE_TIMEOUT);
    }

    public NsdManagerServiceBrowser(Context context, long timeout){
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.mainHandler = new Handler(Looper.getMainLooper());
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.multicastLock = wm.createMulticastLock("chipBrowseMulticastLock");
        // Reference counting pairs each discovery's acquire with exactly one release. With two
        // overlapping discoveries, the lock stays held until both have finished.
        this.multicastLock.setReferenceCounted(true);
        this.callbackMap = new HashMap<>();
        this.timeout  = timeout;
        // Timer runnables run on the same main handler, so they share the single-thread access to
        // callbackMap.
        this.browseTimeouts = new HandlerTimeoutScheduler(mainHandler);
    }

    /**
     * Starts immediate BROWSE (batch mode).
     */
    @Override
    public void browse(final String serviceType, final long callbackHandle, final long contextHandle, final ChipMdnsCallback callback) {
        // The work runs later on the main looper, and nothing about the outcome reaches the
        // caller; a rejected or failed start is only logged.
        mainHandler.post(() -> browseOnMain(serviceType, callbackHandle, contextHandle, callback));
    }

    /**
     * Starts immediate BROWSE with LIVE mode enabled :
     * - each discovered serviceName is delivered immediately.
     */
    @Override
    public void browseLive(final String serviceType, final long callbackHandle, final long contextHandle, final ChipMdnsCallback callback) {
        mainHandler.post(() -> browseLiveOnMain(serviceType, callbackHandle, contextHandle, callback));
    }

    /**
     * Call handleServiceBrowse immediately on a service discovered
     */
    private void browseLiveOnMain(String serviceType, final long callbackHandle, final long contextHandle,
                                  final ChipMdnsCallback callback) {
        // Rejecting a duplicate here keeps a second deadline from being armed for a handle that
        // already has a discovery.
        if (callbackMap.containsKey(callbackHandle)) {
            MatterSDKLogger.getInstance().warn(TAG, "BrowseLive failed. Duplicate callbackHandle: " + callbackHandle);
            return;
        }

        // With liveMode true, each newly found name goes to the callback at once instead of
        // waiting for the finish.
        final NsdManagerDiscovery currentDiscovery =
                startDiscoverOnMainWithLiveMode(serviceType, callbackHandle, contextHandle, callback, true);

        if (currentDiscovery == null) {
            return;
        }

        // Arm timeout (one-shot). On expiry the discovery is stopped.
        final Runnable toTimeout = () -> {
            final NsdManagerDiscovery discovery = callbackMap.get(callbackHandle);
            // The identity check drops a timer that outlived its discovery. If the handle was
            // finished and then reused, the map holds a different object, and the new browse is
            // left alone.
            if (discovery != currentDiscovery) {
                MatterSDKLogger.getInstance().debug(TAG,
                        "[liveMode] Timeout ignored for stale handle: " + callbackHandle);
                return;
            }
            MatterSDKLogger.getInstance().info(TAG,
                    "[liveMode] Browse for service '" + serviceType + "' expired after timeout: " + timeout + " ms");
            // Worked example with the default 5000 ms: a browse at time t fires here at t+5000 and
            // requests a stop. If NsdManager never confirms, the stop watchdog finishes at t+10000
            // and delivers what was collected.
            stopDiscoverOnMain(callbackHandle, StopReason.TIMEOUT);
        };
        browseTimeouts.schedule(callbackHandle, toTimeout, timeout);
    }

    /**
     * Call handleServiceBrowse
     */
    private void browseOnMain(String serviceType, final long callbackHandle, final long contextHandle,
                              final ChipMdnsCallback callback) {
        if (callbackMap.containsKey(callbackHandle)) {
            MatterSDKLogger.getInstance().warn(TAG, "Browse failed. Duplicate callbackHandle: " + callbackHandle);
            return;
        }

        // Batch mode: names are only collected, then handed over together when the discovery
        // finishes.
        final NsdManagerDiscovery currentDiscovery =
                startDiscoverOnMain(serviceType, callbackHandle, contextHandle, callback);

        if (currentDiscovery == null) {
            return;
        }

        // Arm timeout (one-shot). On expiry the discovery is stopped.
        final Runnable toTimeout = () -> {
            final NsdManagerDiscovery discovery = callbackMap.get(callbackHandle);
            if (discovery != currentDiscovery) {
                MatterSDKLogger.getInstance().debug(TAG,
                        "Timeout ignored for stale handle: " + callbackHandle);
                return;
            }
            MatterSDKLogger.getInstance().info(TAG,
                    "Browse for service '" + serviceType + "' expired after timeout: " + timeout + " ms");
            // TIMEOUT is not SHUTDOWN, so the finish that follows this stop delivers the collected
            // names.
            stopDiscoverOnMain(callbackHandle, StopReason.TIMEOUT);
        };
        browseTimeouts.schedule(callbackHandle, toTimeout, timeout);
    }

    /**
     * Best-effort cleanup.
     */
    public void shutdown() {
        // Posted like the other entry points, so it runs after any start or stop already queued on
        // the main looper.
        mainHandler.post(this::shutdownOnMain);
    }

    private void shutdownOnMain() {
        // Iterates over a copy because finishDiscoveryOnMain removes entries from callbackMap,
        // which would break iteration over the map itself.
        final Map<Long, NsdManagerDiscovery> snapshot = new HashMap<>(callbackMap);
        for (NsdManagerDiscovery discovery : snapshot.values()) {
            browseTimeouts.cancel(discovery.getCallbackHandle());

            // The return value is not checked. Whatever state the discovery is in, it is finished
            // below with delivery turned off.
            discovery.markStopping(StopReason.SHUTDOWN);
            try {
                NsdCalls.stopServiceDiscovery(nsdManager, TAG, discovery);
            } catch (Exception e) {
                MatterSDKLogger.getInstance().warn(TAG,
                        "stopServiceDiscovery threw during shutdown for handle " + discovery.getCallbackHandle() + ": " + e);
            }
            // Finishes at once instead of waiting for onDiscoveryStopped. A later
            // onDiscoveryStopped then finds no map entry and is ignored.
            finishDiscoveryOnMain(discovery, false);
        }
    }

    /**
     * Starts a discovery with no deadline; it runs until stopDiscover or shutdown, and its names
     * are delivered in one batch when it finishes.
     */
    public void startDiscover(final String serviceType, final long callbackHandle, final long contextHandle, final ChipMdnsCallback callback) {
        mainHandler.post(() -> startDiscoverOnMain(serviceType, callbackHandle, contextHandle, callback));
    }

    /**
     * Start Discovery (no deadline / timer).
     */
    private NsdManagerDiscovery startDiscoverOnMain(String serviceType, final long callbackHandle, final long contextHandle,
                                                    final ChipMdnsCallback callback) {
        return startDiscoverOnMainWithLiveMode(serviceType, callbackHandle, contextHandle, callback, false);
    }

    private NsdManagerDiscovery startDiscoverOnMainWithLiveMode(String serviceType, final long callbackHandle, final long contextHandle,
                                                                final ChipMdnsCallback callback, boolean liveMode) {
        // A null return tells the browse methods not to arm a deadline.
        if (callbackMap.containsKey(callbackHandle)) {
            MatterSDKLogger.getInstance().warn(TAG, "Starting service discovery failed. Invalid callbackHandle: " + callbackHandle);
            return null;
        }

        final NsdManagerDiscovery currentDiscovery =
                new NsdManagerDiscovery(serviceType, callbackHandle, contextHandle, callback, liveMode);
        // The entry is in place before NSD is asked to start. Listener events are posted to this
        // same thread and run after this method returns, so they find this discovery as current.
        callbackMap.put(callbackHandle, currentDiscovery);

        // Each acquire is balanced either just below, when the start fails, or in
        // finishDiscoveryOnMain.
        multicastLock.acquire();
        MatterSDKLogger.getInstance().debug(TAG, "Starting service discovery for '"
                + serviceType + "' with callbackHandle: "
                + callbackHandle + (liveMode ? " [liveMode]" : " [batch]"));
        boolean started = false;
        try {
            started = NsdCalls.discoverServices(nsdManager, TAG, serviceType, currentDiscovery);
        } catch (Exception e) {
            MatterSDKLogger.getInstance().warn(TAG,
                    "discoverServices threw for handle " + callbackHandle + ": " + e);
        }
        // An exception leaves started false. A false return and a thrown call therefore both undo
        // the map entry and the lock reference.
        if (!started) {
            callbackMap.remove(callbackHandle);
            try {
                // MulticastLock.release throws when no reference is held, so the failure is logged
                // instead of escaping the main thread.
                multicastLock.release();
            } catch (Exception e) {
                MatterSDKLogger.getInstance().warn(TAG,
                        "MulticastLock release failed after start error for handle " + callbackHandle + ": " + e);
            }
            return null;
        }
        return currentDiscovery;
    }

    @Override
    public void stopDiscover(final long callbackHandle) {
        mainHandler.post(() -> stopDiscoverOnMain(callbackHandle, StopReason.USER));
    }

    /**
     * Requests NSD stop, arms a stop-timeout watchdog (5s) in case onDiscoveryStopped never arrives.
     */
    private void stopDiscoverOnMain(long callbackHandle, StopReason reason) {
        MatterSDKLogger.getInstance().debug(TAG, "Stopping service discovery with callbackHandle: " + callbackHandle + " reason: " + reason);
        // Cancels the browse deadline so it cannot fire after this stop; the stop watchdog is then
        // scheduled under the same key.
        browseTimeouts.cancel(callbackHandle);

        final NsdManagerDiscovery currentDiscovery = callbackMap.get(callbackHandle);
        if (currentDiscovery == null) {
            MatterSDKLogger.getInstance().warn(TAG, "Stopping service discovery failed. Callback handle not found.");
            return;
        }

        // markStopping fails once a stop has begun or the discovery has finished. Repeated stop
        // calls, or a deadline racing a user stop, therefore send at most one stop request.
        if (!currentDiscovery.markStopping(reason)) {
            MatterSDKLogger.getInstance().debug(TAG, "Service discovery already stopping or finished for handle: " + callbackHandle);
            return;
        }

        try {
            NsdCalls.stopServiceDiscovery(nsdManager, TAG, currentDiscovery);
        } catch (Exception e) {
            MatterSDKLogger.getInstance().warn(TAG,
                    "stopServiceDiscovery threw for handle " + callbackHandle + ": " + e);
        }

        // SHUTDOWN suppresses delivery; USER and TIMEOUT deliver what was collected.
        final boolean shouldDeliver = (reason != StopReason.SHUTDOWN);
        final Runnable toStop = () -> {
            final NsdManagerDiscovery discovery = callbackMap.get(callbackHandle);
            if (discovery != currentDiscovery) {
                MatterSDKLogger.getInstance().debug(TAG,
                        "Stop timeout ignored for stale handle: " + callbackHandle);
                return;
            }
            MatterSDKLogger.getInstance().warn(TAG, "Stop discovery timeout for handle: " + callbackHandle);
            finishDiscoveryOnMain(currentDiscovery, shouldDeliver);
        };
        // If onDiscoveryStopped arrives first, finishDiscoveryOnMain cancels this watchdog;
        // otherwise it finishes the discovery after 5000 ms.
        browseTimeouts.schedule(callbackHandle, toStop, STOP_DISCOVERY_TIMEOUT);
    }

    /**
     * NONE is the reason a discovery holds before any stop has been requested.
     */
    public enum StopReason {
        USER, TIMEOUT, SHUTDOWN, NONE
    }

    /**
     * The single exit path for a discovery. Guarded by markFinished, it runs at most once per
     * discovery object: it cancels the handle's timer, removes the entry, returns the multicast
     * reference and optionally hands pending names to the callback. Delivery is off for shutdown
     * and for start or stop failures.
     */
    private void finishDiscoveryOnMain(NsdManagerDiscovery discovery, boolean deliverIfPending) {
        final long callbackHandle = discovery.getCallbackHandle();

        final NsdManagerDiscovery current = callbackMap.get(callbackHandle);
        // An object no longer in the map was already cleaned up or replaced. Continuing would
        // release the lock a second time and could remove a newer discovery.
        if (current != discovery) {
            MatterSDKLogger.getInstance().debug(TAG, "Finish ignored for stale handle: " + callbackHandle);
            return;
        }

        if (!discovery.markFinished()) {
            MatterSDKLogger.getInstance().debug(TAG, "Finish ignored; already finished for handle: " + callbackHandle);
            return;
        }

        browseTimeouts.cancel(callbackHandle);

        callbackMap.remove(callbackHandle);

        try {
            multicastLock.release();
        } catch (Exception e) {
            MatterSDKLogger.getInstance().warn(TAG, "MulticastLock release failed for handle " + callbackHandle + ": " + e);
        }

        if (!deliverIfPending) {
            return;
        }

        // In batch mode this is every name still in the set; in live mode it is only the names not
        // yet sent. Example: live mode found A and B, both sent immediately, so the result is
        // empty and nothing more is delivered.
        final String[] pendingServices = discovery.copyPendingServiceNames();
        if (pendingServices.length == 0) {
            MatterSDKLogger.getInstance().debug(TAG,
                    discovery.isLiveMode()
                            ? "[liveMode] No pending services to deliver for handle: " + callbackHandle
                            : "No services to deliver for handle: " + callbackHandle);
            return;
        }

        final String serviceType = discovery.getServiceType();
        final long contextHandle = discovery.getContextHandle();
        final ChipMdnsCallback cb = discovery.getChipMdnsCallback();

        if (cb == null) {
            MatterSDKLogger.getInstance().warn(TAG, "ChipMdnsCallback is null for handle: " + callbackHandle);
            return;
        }
        MatterSDKLogger.getInstance().info(TAG,
                "Delivering " + pendingServices.length + " services for handle: " + callbackHandle
                        + (discovery.isLiveMode() ? " [liveMode pending]" : " [batch]"));
        // Posted rather than called directly, so the callback runs after this cleanup has
        // completed and the handle is already free for reuse.
        mainHandler.post(() -> cb.handleServiceBrowse(pendingServices, serviceType, callbackHandle, contextHandle));
    }

    /**
     * Listener for one discovery. It receives NsdManager events, moves them to the main thread and
     * keeps the names found for its handle.
     */
    public class NsdManagerDiscovery implements NsdManager.DiscoveryListener {
        /**
         * stopping and finished only change from false to true. markStopping and markFinished use
         * them to make stop and finish take effect once.
         */
        private boolean stopping = false;
        private boolean finished = false;
        private StopReason stopReason = StopReason.NONE;

        // Batch view
        private final LinkedHashSet<String> serviceNames = new LinkedHashSet<>();

        // Dispatched in live mode (dedupe)
        private final Set<String> dispatched = new HashSet<>();

        private final String serviceType;
        private final long callbackHandle;
        private final long contextHandle;
        private ChipMdnsCallback chipMdnsCallback;
        private final boolean liveMode;

        public NsdManagerDiscovery(String serviceType, long callbackHandle, long contextHandle,
                                   ChipMdnsCallback callback, boolean liveMode) {
            this.serviceType = serviceType;
            this.callbackHandle = callbackHandle;
            this.contextHandle = contextHandle;
            this.chipMdnsCallback = callback;
            this.liveMode = liveMode;
        }

        private String[] copyPendingServiceNames() {
            if (!liveMode) {
                return serviceNames.toArray(new String[0]);
            }
            // Set difference that keeps first-found order.
            final Set<String> pending = new LinkedHashSet<>(serviceNames);
            pending.removeAll(dispatched);
            return pending.toArray(new String[0]);
        }

        private long getCallbackHandle() {
            return callbackHandle;
        }

        private ChipMdnsCallback getChipMdnsCallback() {
            return chipMdnsCallback;
        }

        private long getContextHandle() {
            return contextHandle;
        }

        private String getServiceType() {
            return serviceType;
        }

        private boolean isLiveMode() {
            return liveMode;
        }

        private boolean markFinished() {
            if (finished) {
                return false;
            }
            finished = true;
            return true;
        }

        /**
         * Records the reason only on the first successful call; onDiscoveryStoppedOnMain later
         * reads it to decide whether to deliver.
         */
        private boolean markStopping(StopReason reason) {
            if (finished || stopping) {
                return false;
            }
            stopping = true;
            stopReason = reason;
            return true;
        }

        private void onDiscoveryStartedOnMain(String serviceType) {
            final NsdManagerDiscovery current = callbackMap.get(callbackHandle);
            if (current != this) {
                MatterSDKLogger.getInstance().debug(TAG, "Discovery started ignored for stale handle: "
                        + callbackHandle);
                return;
            }
            MatterSDKLogger.getInstance().info(TAG, "Started service '" + serviceType + "'");
        }

        private void onDiscoveryStoppedOnMain(String serviceType) {
            final NsdManagerDiscovery current = callbackMap.get(callbackHandle);
            if (current != this) {
                MatterSDKLogger.getInstance().debug(TAG, "Discovery stopped ignored for stale handle: "
                        + callbackHandle);
                return;
            }
            MatterSDKLogger.getInstance().info(TAG, "Successfully stopped discovery service '" + serviceType + "'");
            // Delivery is skipped only when the stop was marked by shutdown; for USER or TIMEOUT
            // the collected names are sent.
            final boolean shouldDeliver = (stopReason != StopReason.SHUTDOWN);
            finishDiscoveryOnMain(this, shouldDeliver);
        }

        private void onServiceFoundOnMain(String serviceName) {
            // Ignore if no longer current discovery for this handle
            final NsdManagerDiscovery current = callbackMap.get(callbackHandle);
            if (current != this) {
                MatterSDKLogger.getInstance().debug(TAG, "Service found ignored for stale handle: "
                        + callbackHandle);
                return;
            }
            // A null serviceInfo yields a null name here, which isEmpty also rejects.
            if (TextUtils.isEmpty(serviceName)) {
                MatterSDKLogger.getInstance().warn(TAG, "found_missing_name st=" + serviceType);
                return;
            }

            MatterSDKLogger.getInstance().info(TAG, "Found service '" + serviceName + "'");
            // The set collapses duplicates, so repeated onServiceFound calls for one name leave
            // one entry.
            serviceNames.add(serviceName);

            // Example: found A, found A again, found B. The callback receives [A] and then [B],
            // each in its own posted call.
            if (liveMode && !dispatched.contains(serviceName)) {
                dispatched.add(serviceName);
                MatterSDKLogger.getInstance().info(TAG, "[liveMode] immediate deliver: " + serviceName);
                if (chipMdnsCallback != null) {
                    mainHandler.post(() -> chipMdnsCallback.handleServiceBrowse(new String[]{ serviceName }, serviceType, callbackHandle, contextHandle));
                }
            }
        }

        private void onServiceLostOnMain(String serviceName, String serviceType) {
            final NsdManagerDiscovery current = callbackMap.get(callbackHandle);
            if (current != this) {
                MatterSDKLogger.getInstance().debug(TAG, "Service lost ignored for stale handle: "
                        + callbackHandle);
                return;
            }
            if (serviceName == null) {
                MatterSDKLogger.getInstance().warn(TAG, "Lost service 'null'");
                return;
            }
            MatterSDKLogger.getInstance().info(TAG, "Lost service '" + serviceName + "'");
            // Only the batch set is updated; dispatched keeps the name.
            final boolean removed = serviceNames.remove(serviceName);
            MatterSDKLogger.getInstance().info(TAG, "Remove List: " + removed);
        }

        private void onStartDiscoveryFailedOnMain(String serviceType, int error) {
            final NsdManagerDiscovery current = callbackMap.get(callbackHandle);
            if (current != this) {
                MatterSDKLogger.getInstance().debug(TAG, "Start discovery failure ignored for stale handle: "
                        + callbackHandle);
                return;
            }
            MatterSDKLogger.getInstance().warn(TAG, "Failed to start discovery service '" + serviceType + "': " + error);
            // After a failed start, no names are delivered, but the map entry and the lock
            // reference are still cleaned up.
            finishDiscoveryOnMain(this, false);
        }

        private void onStopDiscoveryFailedOnMain(String serviceType, int error) {
            final NsdManagerDiscovery current = callbackMap.get(callbackHandle);
            if (current != this) {
                MatterSDKLogger.getInstance().debug(TAG, "Stop discovery failure ignored for stale handle: "
                        + callbackHandle);
                return;
            }
            MatterSDKLogger.getInstance().warn(TAG, "Failed to stop discovery service '" + serviceType + "': " + error);
            // A failed stop finishes without delivery, and finishDiscoveryOnMain also cancels the
            // pending stop watchdog.
            finishDiscoveryOnMain(this, false);
        }

        // --- DiscoveryListener API (can run off-main) -> marshal to main handler ---

        @Override
        public void onDiscoveryStarted(String serviceType) {
            // NsdManager may call the listener off the main thread, so each event is only
            // forwarded to the main looper here.
            mainHandler.post(() -> onDiscoveryStartedOnMain(serviceType));
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            mainHandler.post(() -> onDiscoveryStoppedOnMain(serviceType));
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            // The name is read on the calling thread, and only the string is carried to the main
            // thread.
            final String serviceName = (serviceInfo != null) ? serviceInfo.getServiceName() : null;
            mainHandler.post(() -> onServiceFoundOnMain(serviceName));
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            final String serviceName = serviceInfo != null ? serviceInfo.getServiceName() : null;
            final String lostServiceType = serviceInfo != null ? serviceInfo.getServiceType() : null;
            mainHandler.post(() -> onServiceLostOnMain(serviceName, lostServiceType));
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int error) {
            mainHandler.post(() -> onStartDiscoveryFailedOnMain(serviceType, error));
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int error) {
            mainHandler.post(() -> onStopDiscoveryFailedOnMain(serviceType, error));
        }
    }
}
