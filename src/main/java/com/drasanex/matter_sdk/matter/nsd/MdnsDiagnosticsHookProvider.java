/*
 * Factory for diagnostics hooks; NOOP always hands back the shared MdnsDiagnosticsHook.NOOP
 * instance.
 */
package com.drasanex.matter_sdk.matter.nsd;

/**
 * 创建 {@link MdnsDiagnosticsHook} 的工厂。
 */
public interface MdnsDiagnosticsHookProvider {

    MdnsDiagnosticsHookProvider NOOP = () -> MdnsDiagnosticsHook.NOOP;

    MdnsDiagnosticsHook create();
}
