package com.drasanex.matter_sdk.matter

/**
 * Values declared as const val are inlined at each use site, so callers must be recompiled after a
 * change.
 */
object MatterConstants {
    // Default timeout value.
    const val DEFAULT_TIME_OUT = 10000
}
