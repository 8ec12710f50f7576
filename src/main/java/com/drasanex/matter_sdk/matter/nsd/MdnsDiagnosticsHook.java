/*
 * Reports stages of mDNS discovery and resolution to an observer: a resolved address, a browse
 * timeout, or a failed resolve, with every argument nullable. Implementers must supply the three
 * abstract methods. The four-argument onResolved falls back to the three-argument one, so the
 * address list is dropped unless an implementer overrides it.
 */
package com.drasanex.matter_sdk.matter.nsd;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * 配网/发现链路阶段事件回调。
 */
public interface MdnsDiagnosticsHook {

    /**
     * Shared instance whose every method, including the four-argument onResolved, does nothing.
     */
    MdnsDiagnosticsHook NOOP = new MdnsDiagnosticsHook() {
        @Override
        public void onResolved(String instanceName, String serviceType, String address) {
        }

        @Override
        public void onResolved(String instanceName, String serviceType, String address,
                               List<String> addressLines) {
        }

        @Override
        public void onBrowseTimeout(String instanceName, String serviceType) {
        }

        @Override
        public void onResolveFailed(String instanceName, String serviceType) {
        }
    };

    void onResolved(@Nullable String instanceName, @Nullable String serviceType,
                    @Nullable String address);

    /**
     * 解析成功且拿到完整地址集合时回调。默认实现转调三参数版本。
     */
    default void onResolved(@Nullable String instanceName, @Nullable String serviceType,
                            @Nullable String address, @Nullable List<String> addressLines) {
        onResolved(instanceName, serviceType, address);
    }

    void onBrowseTimeout(@Nullable String instanceName, @Nullable String serviceType);

    void onResolveFailed(@Nullable String instanceName, @Nullable String serviceType);
}
