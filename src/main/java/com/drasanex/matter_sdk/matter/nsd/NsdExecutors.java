/*
 * Holds the module's shared main-thread Handler and a single-thread scheduler for delayed tasks.
 */
package com.drasanex.matter_sdk.matter.nsd;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 模块全局共享的 Handler（主线程回调）和调度器（延迟任务）。
 * - {@link #MAIN}：单例 main Handler
 * - {@link #SCHEDULER}：单线程调度，daemon 线程，keepAlive 30s 允许回收
 */
final class NsdExecutors {

    private NsdExecutors() {}

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    static final ScheduledThreadPoolExecutor SCHEDULER;

    static {
        ThreadFactory tf = r -> {
            Thread t = new Thread(r, "MatterNsdScheduler");
            t.setDaemon(true);
            return t;
        };
        // One core thread runs delayed tasks one at a time. Cancelled tasks are dropped from the
        // queue, and after 30 seconds idle the daemon thread may exit.
        SCHEDULER = new ScheduledThreadPoolExecutor(1, tf);
        SCHEDULER.setRemoveOnCancelPolicy(true);
        SCHEDULER.setKeepAliveTime(30, TimeUnit.SECONDS);
        SCHEDULER.allowCoreThreadTimeOut(true);
    }
}
