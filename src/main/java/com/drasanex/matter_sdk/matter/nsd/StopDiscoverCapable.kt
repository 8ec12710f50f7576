package com.drasanex.matter_sdk.matter.nsd

/**
 * Optional extension for stopping an ongoing discovery.
 */
interface StopDiscoverCapable {
    /**
     * Takes the same callbackHandle that the discovery was started with.
     */
    fun stopDiscover(callbackHandle: Long)
}
