package com.drasanex.matter_sdk.matter.nsd;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 防重入的异步完成守护。
 * 多线程可能同时尝试完成，只有第一个 CAS 成功的线程有权执行 callback。
 */
class CompletionGuard {

    private final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * 首次调用返回 true（允许执行 callback），后续调用返回 false（应跳过）。
     */
    public boolean begin() {
        // Once set to true nothing here resets it, so each guard lets exactly one caller complete.
        return finished.compareAndSet(false, true);
    }

    /** 已触发但可能尚未派发完成回调。 */
    public boolean isDone() {
        return finished.get();
    }
}
