/*
 * Keeps short-lived snapshots of a service's name and type, keyed by a normalized "type|name"
 * string, so a recent resolve can be reused. The map is access-ordered, so when it grows past 50
 * entries the least recently used entry is evicted. getFresh only returns entries aged 1500 ms or
 * less and removes anything older. put() also sweeps entries older than 30 s every 20th call.
 * Every public instance method is synchronized on the cache.
 */
package com.drasanex.matter_sdk.matter.nsd;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drasanex.matter_sdk.matter.MatterSDKLogger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lightweight in-memory cache for ServiceInfo snapshot and TTL (resolve optimization).
 * Access-ordered, bounded to MAX_SIZE entries; expired entries are purged periodically on put.
 */
public class NsdServiceInfoCache {

    private static final String TAG = "NsdServiceInfoCache";

    public static final int MAX_SIZE = 50;
    public static final long HARD_TTL_MS = 30_000L;
    /**
     * Lookups treat any entry older than this as unusable, which is much shorter than HARD_TTL_MS.
     */
    public static final long FRESH_MS = 1500L;
    /**
     * A full scan for hard-expired entries runs only on every 20th put, so older entries can
     * remain until a lookup or that scan removes them.
     */
    private static final int PURGE_EVERY_PUT = 20;

    @NonNull
    public static String normalizeServiceType(@Nullable String raw) {
        if (raw == null || raw.isEmpty()) return "";
        return raw.endsWith(".") ? raw : raw + ".";
    }

    @NonNull
    public static String makeKey(@Nullable String serviceType, @Nullable String serviceName) {
        String st = normalizeServiceType(serviceType);
        String sn = (serviceName != null) ? serviceName : "";
        return st + "|" + sn;
    }

    public static class ServiceInfoSnapshot {
        @NonNull
        public final String serviceName;
        @NonNull
        public final String serviceType;

        public ServiceInfoSnapshot(@Nullable String serviceName, @Nullable String serviceType) {
            this.serviceName = (serviceName != null) ? serviceName : "";
            this.serviceType = normalizeServiceType(serviceType);
        }
    }

    public static class Entry {
        @NonNull
        public final ServiceInfoSnapshot snapshot;
        public final long createdMs;

        public Entry(@NonNull ServiceInfoSnapshot snapshot, long createdMs) {
            this.snapshot = snapshot;
            this.createdMs = createdMs;
        }
    }

    /**
     * The third constructor argument turns on access order, so each get or put moves an entry to
     * the tail. The head is therefore always the least recently used entry.
     */
    private final LinkedHashMap<String, Entry> cache = new LinkedHashMap<>(16, 0.75f, true);
    private int putCount = 0;

    @Nullable
    public synchronized Entry getFresh(@NonNull String key, long nowMs) {
        Entry e = cache.get(key);
        if (e == null) return null;
        long age = nowMs - e.createdMs;
        // Both branches remove the entry. Because HARD_TTL_MS exceeds FRESH_MS, any age above 1500
        // ms is dropped, and only the log reason differs. For example, created at 1000 and read at
        // 2600 gives age 1600, which is logged as "stale".
        if (age > HARD_TTL_MS) {
            cache.remove(key);
            MatterSDKLogger.getInstance().debug(TAG, "[nsd][phase2][cache] remove reason=expired age=" + age + "ms key=" + key);
            return null;
        }
        if (age > FRESH_MS) {
            cache.remove(key);
            MatterSDKLogger.getInstance().debug(TAG, "[nsd][phase2][cache] remove reason=stale age=" + age + "ms key=" + key);
            return null;
        }
        return e;
    }

    /**
     * Re-putting an existing key replaces its entry with a new createdMs and moves it to the tail.
     */
    public synchronized void put(@NonNull String key, @NonNull ServiceInfoSnapshot snapshot, long nowMs) {
        cache.put(key, new Entry(snapshot, nowMs));
        if (++putCount % PURGE_EVERY_PUT == 0) {
            purgeExpired(nowMs);
        }
        evictIfOverSize();
    }

    public synchronized boolean remove(@NonNull String key) {
        Entry removed = cache.remove(key);
        if (removed != null) {
            MatterSDKLogger.getInstance().debug(TAG, "[nsd][phase2][cache] remove reason=lost key=" + key + " size=" + cache.size());
            return true;
        }
        return false;
    }

    public synchronized void clear() {
        int n = cache.size();
        cache.clear();
        MatterSDKLogger.getInstance().info(TAG, "[nsd][phase2][cache] clear size_before=" + n);
    }

    public synchronized int size() {
        return cache.size();
    }

    private void purgeExpired(long nowMs) {
        int purged = 0;
        Iterator<Map.Entry<String, Entry>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Entry> en = it.next();
            if (nowMs - en.getValue().createdMs > HARD_TTL_MS) {
                it.remove();
                ++purged;
            }
        }
        if (purged > 0) {
            MatterSDKLogger.getInstance().info(TAG, "[nsd][phase2][cache] purge removed=" + purged + " size=" + cache.size());
        }
    }

    private void evictIfOverSize() {
        int removed = 0;
        while (cache.size() > MAX_SIZE) {
            // The first key in iteration order is the least recently accessed one. A single put
            // adds at most one entry, so this normally loops once.
            String oldest = cache.keySet().iterator().next();
            cache.remove(oldest);
            ++removed;
        }
        if (removed > 0) {
            MatterSDKLogger.getInstance().info(TAG, "[nsd][phase2][cache] evict removed=" + removed + " size=" + cache.size());
        }
    }
}
