package com.drasanex.matter_sdk.matter.nsd;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link TimeoutScheduler} 的 {@link Handler} 实现。
 * 每个 key 至多持有一个 pending {@link Runnable}：{@code schedule} 时先 cancel 同 key 旧任务。
 */
class HandlerTimeoutScheduler implements TimeoutScheduler<Long> {

    private final Handler handler;
    private final Map<Long, Runnable> tasks = new HashMap<>();

    public HandlerTimeoutScheduler(Handler main) {
        this.handler = main;
    }

    @Override
    public synchronized void cancelAll() {
        for (Runnable r : tasks.values()) {
            handler.removeCallbacks(r);
        }
        tasks.clear();
    }

    @Override
    public synchronized void cancel(Long key) {
        Runnable r = tasks.remove(key);
        if (r != null) {
            handler.removeCallbacks(r);
        }
    }

    @Override
    public synchronized void schedule(Long key, Runnable action, long delayMs) {
        // Any pending task for this key is removed first, so at most one task per key is ever
        // queued.
        cancel(key);
        final Runnable[] self = new Runnable[1];
        Runnable wrapper = () -> {
            try {
                action.run();
            } finally {
                // The wrapper runs on the handler's thread, so it takes the same lock. The entry
                // is cleared even if the action throws, but only while it is this wrapper's: a task
                // the action or another thread scheduled for the key meanwhile stays.
                synchronized (HandlerTimeoutScheduler.this) {
                    tasks.remove(key, self[0]);
                }
            }
        };
        self[0] = wrapper;
        tasks.put(key, wrapper);
        handler.postDelayed(wrapper, delayMs);
    }
}
