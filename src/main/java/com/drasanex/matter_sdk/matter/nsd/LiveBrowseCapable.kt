/*
 * Declares an optional capability for live browsing of a service type, reporting through a
 * ChipMdnsCallback with two handles.
 */
package com.drasanex.matter_sdk.matter.nsd

import chip.platform.ChipMdnsCallback

/**
 * Optional extension for live/incremental discovery.
 */
interface LiveBrowseCapable {
    fun browseLive(
        serviceType: String,
        callbackHandle: Long,
        contextHandle: Long,
        chipMdnsCallback: ChipMdnsCallback
    )
}
