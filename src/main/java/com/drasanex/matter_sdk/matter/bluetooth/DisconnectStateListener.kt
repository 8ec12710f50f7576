/*
 * Disconnect listener for a waiting coroutine: when STATE_DISCONNECTED arrives, it resumes that
 * continuation with true.
 */
package com.drasanex.matter_sdk.matter.bluetooth

import com.drasanex.matter_sdk.matter.MatterSDKLogI
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * 断开状态监听回调：收到 STATE_DISCONNECTED 时调用，恢复断开协程
 */
internal class DisconnectStateListener(
    private val logTag: String,
    private val gattAddress: String,
    private val cont: CancellableContinuation<Boolean>
) : () -> Unit {
    override fun invoke() {
        MatterSDKLogI("BluetoothManager", "[$logTag] Received STATE_DISCONNECTED callback for gatt=$gattAddress")
        // Skips continuations already cancelled or resumed, since resuming one a second time
        // throws.
        if (cont.isActive) {
            cont.resume(true)
        }
    }
}
