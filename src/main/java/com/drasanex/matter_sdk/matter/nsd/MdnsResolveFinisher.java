/*
 * Ends a failed or invalid mDNS resolve in two steps. It posts an empty result, with null address
 * fields and port 0, to the callback on the main thread. It then releases the multicast lock,
 * signals the resolver state and cancels the pending timeout.
 */
package com.drasanex.matter_sdk.matter.nsd;

import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.Nullable;

import chip.platform.ChipMdnsCallback;

import java.util.concurrent.ScheduledFuture;

/**
 * 统一收口 mDNS resolve 的 invalid/失败出口：以空结果回调并释放相关资源。
 */
final class MdnsResolveFinisher {

    private MdnsResolveFinisher() {
    }

    public static void finishWithNullResult(CompletionGuard completionGuard,
                                            NsdServiceInfo serviceInfo,
                                            ChipMdnsCallback callback,
                                            WifiManager.MulticastLock multicastLock,
                                            ScheduledFuture<?> timeoutFuture,
                                            long callbackHandle,
                                            long contextHandle,
                                            @Nullable NsdManagerServiceResolver.NsdManagerResolverAvailState resolverAvailState) {
        // The guard lets only its first caller post the result, so a timeout and a failure racing
        // each other report once. The cleanup steps below run on every call.
        if (completionGuard.begin()) {
            NsdExecutors.MAIN.post(() -> callback.handleServiceResolve(
                    serviceInfo.getServiceName(),
                    serviceInfo.getServiceType(),
                    null,
                    null,
                    0,
                    null,
                    callbackHandle,
                    contextHandle));
        }
        if (multicastLock.isHeld()) {
            multicastLock.release();
        }
        if (resolverAvailState != null) {
            resolverAvailState.signalFree();
        }
        // Passing false lets an already running timeout task finish rather than interrupting it.
        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
        }
    }
}
