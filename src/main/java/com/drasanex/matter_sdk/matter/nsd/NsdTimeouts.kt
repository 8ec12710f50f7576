/*
 * Holds shared timeout constants in milliseconds for NSD browsing, resolution and native mDNS
 * lookups; for example, 45_000L is 45 seconds and 1200L is 1.2 seconds.
 */
package com.drasanex.matter_sdk.matter.nsd

import kotlin.DeprecationLevel

/**
 * Default timeouts for NSD + native MDNS resolution.
 *
 * [NSD_BROWSER_TIMEOUT_MS], [NSD_RESOLVE_TIMEOUT_MS], [OPERATIONAL_NSD_BROWSER_TIMEOUT_MS] and
 * [OPERATIONAL_NSD_RESOLVE_TIMEOUT_MS] are reference-only.
 */
object NsdTimeouts {

    /**
     * These are const vals, so each value is inlined at its use sites, and callers compiled
     * against an old value keep it until they are rebuilt.
     */
    const val COMMISSIONABLE_NSD_BROWSER_TIMEOUT_MS = 5_000L

    const val NATIVE_MAX_LOOKUP_TIME_MS = 45_000L

    const val COMMISSIONABLE_DISCOVER_TIMEOUT_MS = 18_000L

    const val IP_FALLBACK_BUDGET_MS = 1200L

    const val COMMISSIONABLE_BLE_DISCOVER_TIMEOUT_MS = 15_000L

    const val COMMISSIONABLE_MDNS_DISCOVER_TIMEOUT_MS = 10_000L

    const val MDNS_ONLY_TIMEOUT_MS = 10_000L

    /**
     * DeprecationLevel.WARNING keeps the reference-only values usable, so referencing them
     * compiles with a warning rather than an error.
     */
    @Deprecated(
        message = "Hardcoded in NsdServiceFinderAndResolver; changing this won't take effect",
        level = DeprecationLevel.WARNING
    )
    const val NSD_BROWSER_TIMEOUT_MS = 5_000L

    @Deprecated(
        message = "Hardcoded in NsdServiceFinderAndResolver; changing this won't take effect",
        level = DeprecationLevel.WARNING
    )
    const val NSD_RESOLVE_TIMEOUT_MS = 30_000L

    @Deprecated(
        message = "Reference only; logic hardcoded in Native/NsdServiceFinderAndResolver",
        level = DeprecationLevel.WARNING
    )
    const val OPERATIONAL_NSD_BROWSER_TIMEOUT_MS = 5_000L

    @Deprecated(
        message = "Reference only; logic hardcoded in NsdServiceFinderAndResolver",
        level = DeprecationLevel.WARNING
    )
    const val OPERATIONAL_NSD_RESOLVE_TIMEOUT_MS = 30_000L
}
