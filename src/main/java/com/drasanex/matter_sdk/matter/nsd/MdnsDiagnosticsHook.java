package com.drasanex.matter_sdk.matter.nsd;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * 配网/发现链路阶段事件回调。
 */
public interface MdnsDiagnosticsHook {

    /**
     * Shared empty implementation for callers that want no diagnostics; every event is ignored.
     */
    MdnsDiagnosticsHook NOOP = new MdnsDiagnosticsHook() {
        @Override
        public void onResolved(String serviceType, String instanceName, String hostname) {
        }

        @Override
        public void onResolved(String serviceType, String instanceName, String hostname,
                               List<String> addressLines) {
        }

        @Override
        public void onBrowseTimeout(String serviceType, String instanceName) {
        }

        @Override
        public void onResolveFailed(String serviceType, String instanceName) {
        }
    };

    void onResolved(@Nullable String serviceType, @Nullable String instanceName,
                    @Nullable String hostname);

    /**
     * 解析成功且拿到完整地址集合时回调。默认实现转调三参数版本。
     */
    default void onResolved(@Nullable String serviceType, @Nullable String instanceName,
                            @Nullable String hostname, @Nullable List<String> addressLines) {
        // The address lines are dropped here, so implementations that need them must override this
        // overload.
        onResolved(serviceType, instanceName, hostname);
    }

    void onBrowseTimeout(@Nullable String serviceType, @Nullable String instanceName);

    void onResolveFailed(@Nullable String serviceType, @Nullable String instanceName);
}
