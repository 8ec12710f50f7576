package com.drasanex.matter_sdk.matter.nsd

/**
 * Optional extension for stopping an ongoing resolution.
 */
interface StopResolveCapable {
    /**
     * Takes the same callbackHandle that the resolution was started with.
     */
    fun stopResolve(callbackHandle: Long)
}
