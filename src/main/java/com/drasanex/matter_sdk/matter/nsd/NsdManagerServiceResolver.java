/*
 * Implements the CHIP platform's mDNS resolve and stop calls on top of NsdManager. resolve records
 * a Lookup under the callback handle and queues the work on a single daemon thread. That thread
 * optionally waits for the shared resolver slot, then builds and starts an
 * NsdServiceFinderAndResolver. stopResolve marks every lookup of a handle as cancelled and cancels
 * the ones that have started. The lookups map, guarded by its own monitor, ties the two paths
 * together.
 */
package com.drasanex.matter_sdk.matter.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.Nullable;

import chip.platform.ChipMdnsCallback;
import chip.platform.ServiceResolver;

import com.drasanex.matter_sdk.matter.MatterSDKLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ServiceResolver handed to the CHIP platform. Each resolve runs one NsdServiceFinderAndResolver;
 * lookups run one at a time, ordered by NsdManagerResolverAvailState.
 */
public class NsdManagerServiceResolver implements ServiceResolver, StopResolveCapable {

    private static final String TAG = "NsdManagerServiceResolver";

    /**
     * The application context, so queued lookups hold no Activity.
     */
    private final Context appContext;
    private final NsdManager nsdManager;
    /**
     * Reference counted, so overlapping lookups do not release the lock while another still holds
     * it.
     */
    private final WifiManager.MulticastLock multicastLock;
    /**
     * When null there is no slot to wait for, and each queued lookup starts as soon as the
     * previous start call returns.
     */
    private final @Nullable NsdManagerResolverAvailState availState;
    private final @Nullable MdnsDiagnosticsHookProvider diagnosticsHookProvider;
    /**
     * One daemon thread, so a blocked acquireResolver stalls only queued lookups and never the
     * caller's thread or process exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MatterNsdResolver");
        t.setDaemon(true);
        return t;
    });
    /** Lookups by callback handle; one handle may carry many lookups. Guarded by itself. */
    private final Map<Long, List<Lookup>> lookups = new HashMap<>();

    /** A queued or running lookup; finder stays null until the lookup starts. */
    private static final class Lookup {
        /**
         * Read and written only under the lookups monitor, together with finder.
         */
        boolean cancelled;
        /**
         * Assigned under the same monitor that stopResolve uses to set cancelled. A lookup is
         * therefore either cancelled before it starts or has a finder for stopResolve to cancel.
         */
        @Nullable NsdServiceFinderAndResolver finder;
    }

    public NsdManagerServiceResolver(Context context, @Nullable NsdManagerResolverAvailState availState,
                                     @Nullable MdnsDiagnosticsHookProvider diagnosticsHookProvider) {
        this.appContext = context.getApplicationContext();
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        this.multicastLock = wm.createMulticastLock("chipMulticastLock");
        // Each started lookup acquires once and releases once.
        this.multicastLock.setReferenceCounted(true);
        this.availState = availState;
        this.diagnosticsHookProvider = diagnosticsHookProvider;
    }

    /**
     * Returns at once; the lookup runs later on the executor.
     */
    @Override
    public void resolve(String instanceName, String serviceType, long callbackHandle, long contextHandle,
                        ChipMdnsCallback chipMdnsCallback) {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(instanceName);
        serviceInfo.setServiceType(serviceType);
        Lookup lookup = new Lookup();
        synchronized (lookups) {
            // Registered before the work is queued, so a stopResolve right after resolve still
            // finds and cancels it.
            lookups.computeIfAbsent(callbackHandle, k -> new ArrayList<>()).add(lookup);
        }
        MatterSDKLogger.getInstance().info(TAG, "resolve queued name=" + instanceName + " type=" + serviceType);
        executor.execute(() -> {
            if (availState != null) {
                // Blocks the executor thread until the slot is free, so every lookup queued behind
                // this one waits too.
                availState.acquireResolver();
            }
            // Built outside the monitor. Its completion callback removes this lookup from the map,
            // and each lookup gets a fresh diagnostics hook if a provider was given.
            NsdServiceFinderAndResolver finder = new NsdServiceFinderAndResolver(appContext, nsdManager, serviceInfo,
                callbackHandle, contextHandle, chipMdnsCallback, multicastLock, availState,
                diagnosticsHookProvider != null ? diagnosticsHookProvider.create() : null,
                () -> remove(callbackHandle, lookup));
            synchronized (lookups) {
                if (lookup.cancelled) {
                    // Stopped while queued: it never started, so only the resolver slot is given back.
                    remove(callbackHandle, lookup);
                    if (availState != null) {
                        // Gives back the slot taken just above. Without this, the next queued
                        // lookup would wait forever.
                        availState.signalFree();
                    }
                    return;
                }
                lookup.finder = finder;
                // Started under the lock so stopResolve never cancels a finder that has not started.
                finder.start();
            }
        });
    }

    @Override
    public void stopResolve(long callbackHandle) {
        List<Lookup> stopped;
        synchronized (lookups) {
            List<Lookup> list = lookups.remove(callbackHandle);
            if (list == null) {
                return;
            }
            // The list was removed from the map, so this copy is the only record of these lookups.
            stopped = new ArrayList<>(list);
            for (Lookup lookup : stopped) {
                lookup.cancelled = true;
            }
        }
        MatterSDKLogger.getInstance().info(TAG, "stopResolve handle=" + callbackHandle + " lookups=" + stopped.size());
        // Cancels outside the monitor. Lookups still queued are skipped here because their finder
        // is null, and their cancelled flag stops them before they start.
        for (Lookup lookup : stopped) {
            if (lookup.finder != null) {
                lookup.finder.cancel();
            }
        }
    }

    /**
     * Also drops the handle's entry when its last lookup ends, so the map keeps no empty lists. It
     * does nothing if stopResolve already removed the handle.
     */
    private void remove(long callbackHandle, Lookup lookup) {
        synchronized (lookups) {
            List<Lookup> list = lookups.get(callbackHandle);
            if (list != null && list.remove(lookup) && list.isEmpty()) {
                lookups.remove(callbackHandle);
            }
        }
    }

    /** One resolver slot: acquireResolver blocks while another lookup holds it. */
    public static class NsdManagerResolverAvailState {
        private final ReentrantLock lock = new ReentrantLock();
        private final Condition free = lock.newCondition();
        private boolean busy;

        /**
         * Blocks until the slot is free, then takes it. The loop re-checks busy after each
         * wake-up, and interrupts do not end the wait.
         */
        public void acquireResolver() {
            lock.lock();
            try {
                while (busy) {
                    free.awaitUninterruptibly();
                }
                busy = true;
            } finally {
                lock.unlock();
            }
        }

        /** Extra calls are harmless. */
        public void signalFree() {
            // Clears busy and wakes a single waiter, which matches a slot that holds one lookup at
            // a time.
            lock.lock();
            try {
                busy = false;
                free.signal();
            } finally {
                lock.unlock();
            }
        }
    }
}
