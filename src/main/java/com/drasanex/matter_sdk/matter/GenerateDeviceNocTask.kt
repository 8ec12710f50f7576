/*
 * Asks the Dart side to generate a device NOC by sending the nonce, elements, elements signature
 * and CSR over the runtime's main channel. Null arguments stay in the map as nulls rather than
 * being left out.
 */
package com.drasanex.matter_sdk.matter

internal fun generateDeviceNocTask(
    runtime: MatterToolPlugin.Companion.EngineRuntime,
    nonce: ByteArray?,
    elements: ByteArray?,
    elementsSignature: ByteArray?,
    csr: ByteArray?,
    onSuccess: (Map<String, ByteArray>) -> Unit,
    onFailure: () -> Unit,
) {
    // Returns at once; the outcome arrives later through GenerateDeviceNocResultCallback, which holds
    // both continuations.
    runtime.mainChannel.invokeMethod(
        "generateDeviceNOC",
        mapOf(
            "nonce" to nonce, "elements" to elements,
            "elementsSignature" to elementsSignature, "csr" to csr,
        ),
        GenerateDeviceNocResultCallback(onSuccess, onFailure),
    )
}
