/*
 * Sends the credential-request payload to Dart over the given channel, and the reply is only
 * logged.
 */
package com.drasanex.matter_sdk.matter

import io.flutter.plugin.common.MethodChannel

internal fun notifyCredentialRequestTask(
    channel: MethodChannel,
    payload: Map<String, Any?>,
) {
    channel.invokeMethod(
        "onCommissioningCredentialRequest",
        payload,
        CredentialRequestResult()
    )
}
