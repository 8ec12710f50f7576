/*
 * Exception for a discovery that completed but found no devices.
 */
package com.drasanex.matter_sdk.matter.command

class NoCommissionableDeviceFoundException :
    IllegalStateException("discover completed, but no devices")
