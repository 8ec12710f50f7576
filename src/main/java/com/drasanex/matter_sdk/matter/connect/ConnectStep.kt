/*
 * Names each commissioning step with the string that Flutter sees, so that Kotlin callbacks and
 * the Dart side agree on step identifiers. ResultBridge.error takes one of these as errorStep.
 */
package com.drasanex.matter_sdk.matter.connect

/**
 * 配网流程步骤标识
 */
internal object ConnectStep {

    // ==================== Flutter 步骤标识 ====================
    internal const val connectDevice = "onConnectDevice"
    /**
     * Each value is the string sent over the channel, not the constant's name; for example,
     * connectDevice is sent as "onConnectDevice".
     */
    internal const val searchDevice = "onSearchDevice"
    internal const val pairDevice = "onPairDevice"
    internal const val onCloseBleComplete = "onCloseBleComplete"
    internal const val onStatusUpdate = "onStatusUpdate"
    internal const val onReadCommissioningInfo = "onReadCommissioningInfo"
    internal const val onOpCSRGenerationComplete = "onOpCSRGenerationComplete"
    internal const val onPairingComplete = "onPairingComplete"
    internal const val onPairingDeleted = "onPairingDeleted"
    internal const val onCommissioningComplete = "onCommissioningComplete"
    internal const val onError = "onError"
    internal const val onNotifyChipConnectionClosed = "onNotifyChipConnectionClosed"
    internal const val onConnectDeviceComplete = "onConnectDeviceComplete"
}
