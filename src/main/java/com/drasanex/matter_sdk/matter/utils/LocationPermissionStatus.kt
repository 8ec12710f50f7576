package com.drasanex.matter_sdk.matter.utils

/**
 * Flags default to false; isGranted is stored separately, not computed from both location flags.
 */
data class LocationPermissionStatus(
    var accessFineLocation: Boolean = false,
    var accessCoarseLocation: Boolean = false,
    var isGranted: Boolean = false
)
