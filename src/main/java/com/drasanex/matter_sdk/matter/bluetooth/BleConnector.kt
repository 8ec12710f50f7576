/*
 * Opens a BLE GATT connection to a device, registers it with the CHIP Android platform's BLE
 * manager, and later tears it down again. connect suspends while a chain of GATT callbacks runs: a
 * successful connection leads to delayed service discovery, then a delayed MTU request, and
 * onMtuChanged or a fallback timer resumes the caller with the gatt. A disconnect or a failure at
 * any stage resumes with null instead. bleGatt, connectionId and the child jobs of bleScope are
 * shared by connect, the GATT callback and the CHIP callbacks, and every teardown path resets all
 * three. disconnectAndAwaitClosed waits on a lock-guarded listener list, which the GATT callback
 * drains on STATE_DISCONNECTED, before it closes the gatt.
 */
package com.drasanex.matter_sdk.matter.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import chip.platform.BleCallback
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.GattCallback
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * BleConnector 汇总了与 BLE GATT 连接、断开以及 CHIP C++ 回调交互的职责。
 */
@SuppressLint("MissingPermission")
class BleConnector : BleCallback {

    /**
     * Pairs a gatt with a one-shot action. notifyDisconnectListenersFor matches entries against a
     * gatt with ==, and removeDisconnectListener removes an entry by data-class equality.
     */
    data class DisconnectListener(
        val gatt: BluetoothGatt,
        val callback: () -> Unit
    )

    /**
     * The gatt of the current connection. connect sets it before registering with CHIP, and every
     * teardown path sets it back to null.
     */
    internal var bleGatt: BluetoothGatt? = null
    /**
     * The id returned by the BLE manager's addConnection. 0 means no connection is registered, and
     * every teardown path writes 0 back.
     */
    var connectionId: Int = 0
        private set

    /**
     * A SupervisorJob, so a failing delayed task does not cancel its siblings. Teardown calls
     * cancelChildren rather than cancel, so the scope stays usable for the next connect.
     */
    internal val bleJob = SupervisorJob()
    internal val bleScope = CoroutineScope(Dispatchers.IO + bleJob)

    /**
     * Waiters for STATE_DISCONNECTED. They are added from coroutines and drained from GATT
     * callback threads, so every access goes through disconnectListenersLock.
     */
    private val disconnectListeners = mutableListOf<DisconnectListener>()
    private val disconnectListenersLock = Any()

    companion object {
        // One budget that covers the connection, service discovery and the MTU exchange together,
        // because the continuation resumes only after the MTU phase.
        private const val CONNECTION_TIMEOUT_MS = 20_000L
        private const val TAG = "chip.BluetoothManager"
        private const val _tag = "BluetoothManager"
        private const val POST_DISCONNECT_BUFFER_MS = 300L
        private const val DISCONNECT_AWAIT_TIMEOUT_MS = 3_000L
        private const val MTU_REQUEST_DELAY_MS = 200L
        private const val SERVICE_DISCOVERY_DELAY_MS = 300L
        private const val MTU_FALLBACK_TIMEOUT_MS = 3_000L
    }

    /**
     * Returns the gatt once the MTU phase finishes. It returns null when connectGatt throws or
     * returns null, when CHIP registration fails, when the link drops, when service discovery
     * fails, or after 20 s.
     */
    suspend fun connect(
        context: Context,
        device: BluetoothDevice,
        gattCallback: GattCallback
    ): BluetoothGatt? {
        MatterSDKLogI(_tag, "开始连接蓝牙设备 - 地址: %s, 名称: %s",
            device.address, device.name ?: "未知")

        // On timeout, withTimeoutOrNull cancels the suspended continuation, which runs
        // invokeOnCancellation, and then yields null.
        val result = withTimeoutOrNull(CONNECTION_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val bluetoothGattCallback = getBluetoothGattCallback(context, continuation, gattCallback)
                MatterSDKLogI(TAG, "Connecting")
                val gatt = try {
                    // autoConnect is false, so this makes a direct connection attempt, and
                    // TRANSPORT_LE forces the LE transport.
                    device.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE)
                } catch (throwable: Throwable) {
                    MatterSDKLogE(_tag, "connectGatt 抛出异常：%s", throwable.message ?: "unknown")
                    null
                }

                if (gatt == null) {
                    MatterSDKLogE(_tag, "connectGatt 返回 null，可能是权限/系统状态异常")
                    continuation.resume(null)
                } else {
                    // Stored before registration so that the cleanup paths and the CHIP callbacks
                    // can find it.
                    bleGatt = gatt
                    // Registration happens right after connectGatt, before any connection callback
                    // arrives. setBleCallback routes the CHIP close notifications to
                    // onCloseBleComplete and onNotifyChipConnectionClosed.
                    val registerFailure = runCatching {
                        connectionId = ChipClient.getAndroidChipPlatform(context)
                            .getBLEManager().addConnection(gatt)
                        ChipClient.getAndroidChipPlatform(context)
                            .getBLEManager().setBleCallback(this@BleConnector)
                        MatterSDKLogI(_tag, "蓝牙连接建立，connectionId: %d", connectionId)
                    }.exceptionOrNull()

                    if (registerFailure != null) {
                        MatterSDKLogE(_tag, "平台登记 addConnection/setBleCallback 失败：%s",
                            registerFailure.message ?: "unknown")
                        // Undoes the partial state so that a failed registration leaves no open
                        // gatt and no stale id.
                        safeCloseGatt(gatt)
                        bleGatt = null
                        connectionId = 0
                        continuation.resume(null)
                    } else {
                        // Runs on timeout or when the caller cancels. It closes the gatt and
                        // cancels any pending delayed discovery or MTU tasks.
                        continuation.invokeOnCancellation {
                            MatterSDKLogI(_tag, "蓝牙连接被取消")
                            safeCloseGatt(bleGatt)
                            bleJob.cancelChildren()
                        }
                    }
                }
            }
        }

        // One cleanup for every null outcome. safeCloseGatt ignores a null bleGatt, and any
        // exception from a second close is caught inside runCatching.
        if (result == null) {
            safeCloseGatt(bleGatt)
            bleGatt = null
            connectionId = 0
            bleJob.cancelChildren()
        }

        return result
    }

    /**
     * Returns true if gatt is null or if STATE_DISCONNECTED was reported within 3 s. It returns
     * false on timeout or when disconnect() throws. In every case it closes the gatt and then
     * waits 300 ms. The listener fires only when notifyDisconnectListenersFor is called for this
     * gatt, as the connect callback does.
     */
    suspend fun disconnectAndAwaitClosed(gatt: BluetoothGatt?, logTag: String = "disconnect"): Boolean {
        if (gatt == null) {
            MatterSDKLogI(_tag, "[$logTag] GATT is null, skip disconnect")
            return true
        }
        val gattAddress = gatt.device?.address ?: "unknown"

        // Step 1: 注册 STATE_DISCONNECTED 监听器，然后调用 disconnect()
        MatterSDKLogI(_tag, "[$logTag] Step 1: Registering listener for gatt=$gattAddress and calling disconnect()...")
        
        // On timeout, the continuation is cancelled and invokeOnCancellation removes the listener,
        // so the list does not keep it.
        val disconnectedNormally = withTimeoutOrNull(DISCONNECT_AWAIT_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                // 先注册监听器
                val listener = addDisconnectListener(gatt) {
                    MatterSDKLogI(_tag, "[$logTag] Received STATE_DISCONNECTED callback for gatt=$gattAddress")
                    // Guards against the callback racing with the timeout, which may already have
                    // cancelled the continuation.
                    if (continuation.isActive) {
                        continuation.resume(true)
                    }
                }
                
                // 然后再监听协程取消支持
                continuation.invokeOnCancellation {
                    MatterSDKLogI(_tag, "[$logTag] Coroutine cancelled, removing listener for gatt=$gattAddress")
                    removeDisconnectListener(listener)
                }

                // 最后调用 disconnect()
                try {
                    // The listener is registered before this call, so a disconnect callback that
                    // arrives immediately cannot be missed.
                    gatt.disconnect()
                    MatterSDKLogI(_tag, "[$logTag] disconnect() called, waiting for callback...")
                } catch (e: Exception) {
                    MatterSDKLogI(_tag, "[$logTag] disconnect() threw exception: ${e.message}")
                    // Removed here because the callback will not come, which leaves the list clean
                    // before resuming with false.
                    removeDisconnectListener(listener)
                    if (continuation.isActive) {
                        continuation.resume(false)
                    }
                }
            }
        } ?: run {
            MatterSDKLogI(_tag, "[$logTag] Timeout waiting for STATE_DISCONNECTED (${DISCONNECT_AWAIT_TIMEOUT_MS}ms) for gatt=$gattAddress")
            false
        }

        // Step 2: 调用 close() 释放 Android BLE 资源
        MatterSDKLogI(_tag, "[$logTag] Step 2: Calling close() to release Android BLE resources...")
        try {
            // Runs even after a timeout so the Android resources are released. The connect
            // callback may already have closed this gatt through safeCloseGatt, so a second close
            // is possible, and its exception is only logged.
            gatt.close()
        } catch (e: Exception) {
            MatterSDKLogI(_tag, "[$logTag] close() threw exception: ${e.message}")
        }

        // Step 3: 额外等待 C++ 清理（延迟）
        MatterSDKLogI(_tag, "[$logTag] Step 3: Waiting ${POST_DISCONNECT_BUFFER_MS}ms for C++ cleanup...")
        // Gives the native side time to finish its cleanup before the caller reconnects.
        delay(POST_DISCONNECT_BUFFER_MS)

        MatterSDKLogI(_tag, "[$logTag] GATT safely closed for $gattAddress (disconnectedNormally=$disconnectedNormally)")
        return disconnectedNormally
    }

    /**
     * Stops pending delayed tasks and clears the id, but unlike onNotifyChipConnectionClosed it
     * leaves bleGatt open. connId is not consulted.
     */
    override fun onCloseBleComplete(connId: Int) {
        bleJob.cancelChildren()
        connectionId = 0
        MatterSDKLogD(TAG, "onCloseBleComplete")
    }

    /**
     * A full teardown, the same sequence the GATT callback runs on disconnect. connId is not
     * consulted.
     */
    override fun onNotifyChipConnectionClosed(connId: Int) {
        safeCloseGatt(bleGatt)
        bleGatt = null
        connectionId = 0
        bleJob.cancelChildren()
        MatterSDKLogD(TAG, "onNotifyChipConnectionClosed")
    }

    private fun addDisconnectListener(gatt: BluetoothGatt, callback: () -> Unit): DisconnectListener {
        val listener = DisconnectListener(gatt, callback)
        synchronized(disconnectListenersLock) {
            disconnectListeners.add(listener)
        }
        return listener
    }

    internal fun removeDisconnectListener(listener: DisconnectListener) {
        synchronized(disconnectListenersLock) {
            disconnectListeners.remove(listener)
        }
    }

    /**
     * Removes every matching listener while holding the lock, then invokes them outside it. Each
     * listener therefore fires at most once, and a slow or throwing callback cannot block other
     * users of the list.
     */
    internal fun notifyDisconnectListenersFor(gatt: BluetoothGatt?) {
        if (gatt == null) return
        val listenersToExecute: List<DisconnectListener> = synchronized(disconnectListenersLock) {
            val matched = disconnectListeners.filter { it.gatt == gatt }
            disconnectListeners.removeAll(matched)
            matched
        }
        if (listenersToExecute.isNotEmpty()) {
            MatterSDKLogI(_tag, "notifyDisconnectListenersFor: Notifying ${listenersToExecute.size} listeners for gatt=${gatt.device?.address}")
        }
        listenersToExecute.forEach { listener ->
            try {
                listener.callback.invoke()
            } catch (e: Exception) {
                MatterSDKLogI(_tag, "notifyDisconnectListenersFor: Listener callback threw: ${e.message}")
            }
        }
    }

    /**
     * Attempts disconnect and close independently, so a failing disconnect does not skip close. A
     * null gatt is a no-op.
     */
    internal fun safeCloseGatt(gatt: BluetoothGatt?) {
        if (gatt == null) return
        runCatching { gatt.disconnect() }.onFailure {
            MatterSDKLogW(TAG, "Error during GATT disconnect", it)
        }
        runCatching { gatt.close() }.onFailure {
            MatterSDKLogW(TAG, "Error during GATT close", it)
        }
    }

    /**
     * Builds a new callback for each connect call. It forwards every event to the app's
     * GattCallback or the CHIP BLE manager callback, and it drives the connect continuation
     * through the connection, discovery and MTU phases.
     */
    private fun getBluetoothGattCallback(
        context: Context,
        continuation: CancellableContinuation<BluetoothGatt?>,
        gattCallback: GattCallback
    ): BluetoothGattCallback {
        return object : BluetoothGattCallback() {
            /**
             * Fetched once, when this callback object is created, and reused for every forwarded
             * event.
             */
            private val wrappedCallback =
                ChipClient.getAndroidChipPlatform(context).getBLEManager().getCallback()

            // 确保 continuation 只 resume 一次
            private val resumed = AtomicBoolean(false)
            /**
             * Several paths can resume: onMtuChanged, the fallback timer, requestMtu returning
             * false, a disconnect, or a failed discovery. compareAndSet lets only the first one
             * through. For example, if onMtuChanged arrives 1 s after the request, the fallback
             * that fires at 3 s finds resumed already true and does nothing.
             */
            private fun tryResumeOnce(value: BluetoothGatt?) {
                if (resumed.compareAndSet(false, true) && continuation.isActive) {
                    continuation.resume(value)
                }
            }

            override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
                super.onConnectionStateChange(gatt, status, newState)
                // The app's callback sees the state change before the CHIP callback does.
                gattCallback.onConnectionStateChange(gatt, status, newState)

                MatterSDKLogI(_tag, "GATT连接状态变化 - 设备: %s, status: %d, newState: %d",
                    gatt?.device?.name ?: "未知", status, newState)
                MatterSDKLogI(TAG, "${gatt?.device?.name}.onConnectionStateChange status = $status, newState=$newState")
                wrappedCallback.onConnectionStateChange(gatt, status, newState)

                // Only a successful connection continues the chain. A CONNECTED state with an
                // error status matches neither branch and is ignored.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    MatterSDKLogI(_tag, "GATT连接成功，延时 %dms 后开始发现服务", SERVICE_DISCOVERY_DELAY_MS)
                    MatterSDKLogI("$TAG|onConnectionStateChange", "Connected, delaying service discovery...")
                    // Runs in bleScope so that teardown's cancelChildren cancels a pending
                    // discovery. The isActive check skips discovery if that cancellation came
                    // during the delay.
                    bleScope.launch {
                        delay(SERVICE_DISCOVERY_DELAY_MS)
                        if (isActive && gatt != null) {
                            MatterSDKLogI(_tag, "开始发现服务")
                            MatterSDKLogI("$TAG|onConnectionStateChange", "Discovering Services...")
                            gatt.discoverServices()
                        }
                    }
                    return
                }

                // Covers a link drop at any stage. Before resumption, it resumes connect with
                // null. After resumption, tryResumeOnce does nothing, but the shared state is
                // still cleared.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Runs first so that disconnectAndAwaitClosed wakes before the gatt is closed
                    // here.
                    notifyDisconnectListenersFor(gatt)

                    safeCloseGatt(gatt)
                    bleGatt = null
                    connectionId = 0
                    bleJob.cancelChildren()
                    tryResumeOnce(null)
                }
            }

            override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
                MatterSDKLogI(_tag, "GATT MTU变化 - 设备: %s, mtu: %d, status: %d",
                    gatt?.device?.name ?: "未知", mtu, status)
                MatterSDKLogD(TAG, "${gatt?.device?.name}.onMtuChanged: connecting to CHIP device")

                super.onMtuChanged(gatt, mtu, status)

                // 将 MTU 变化通知给封装层
                wrappedCallback.onMtuChanged(gatt, mtu, status)

                MatterSDKLogI(_tag, "GATT连接阶段完成，恢复协程")
                // Resumes whatever the status is, so a failed MTU exchange still completes connect
                // with the gatt.
                tryResumeOnce(gatt)
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                MatterSDKLogI(_tag, "GATT服务发现完成 - 设备: %s, status: %d",
                    gatt?.device?.name ?: "未知", status)
                MatterSDKLogD(TAG, "${gatt?.device?.name}.onServicesDiscovered status = $status")
                wrappedCallback.onServicesDiscovered(gatt, status)
                // On success, the MTU request is delayed by 200 ms. Any other status closes the
                // connection and resumes with null.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    MatterSDKLogI(_tag, "服务发现成功，延时 %dms 后请求 MTU", MTU_REQUEST_DELAY_MS)
                    MatterSDKLogI("$TAG|onServicesDiscovered", "Services Discovered Successfully")
                    bleScope.launch {
                        delay(MTU_REQUEST_DELAY_MS)
                        if (isActive && gatt != null) {
                            MatterSDKLogI(_tag, "请求 MTU: 247")
                            // 247 is only the requested size. The size actually agreed is reported
                            // as mtu in onMtuChanged.
                            val requested = gatt.requestMtu(247)

                            // When the request is not queued, no onMtuChanged will come, so
                            // connect resumes at once.
                            if (!requested) {
                                MatterSDKLogI(_tag, "requestMtu 返回 false，直接继续")
                                tryResumeOnce(gatt)
                                return@launch
                            }

                            // 超时：若系统未回调 onMtuChanged，则直接继续，避免永远等待
                            launch {
                                delay(MTU_FALLBACK_TIMEOUT_MS)
                                if (!resumed.get()) {
                                    MatterSDKLogI(_tag, "等待 MTU 回调超时 %dms，直接继续", MTU_FALLBACK_TIMEOUT_MS)
                                    tryResumeOnce(gatt)
                                }
                            }
                        }
                    }
                } else {
                    MatterSDKLogE(_tag, "服务发现失败，status: %d", status)
                    MatterSDKLogE("$TAG|onServicesDiscovered", "Service discovery failed with status: $status")
                    // Discovery failure ends the attempt with the same teardown as a disconnect.
                    safeCloseGatt(gatt)
                    bleGatt = null
                    connectionId = 0
                    bleJob.cancelChildren()
                    tryResumeOnce(null)
                }
            }

            /**
             * This override and the ones after it only log and forward to the CHIP BLE manager's
             * callback. The log line reads gatt.device.name.
             */
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                MatterSDKLogD(TAG, "${gatt.device.name}.onCharacteristicChanged: ${characteristic.uuid}")
                wrappedCallback.onCharacteristicChanged(gatt, characteristic)
            }

            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                MatterSDKLogD(TAG, "${gatt.device.name}.onCharacteristicRead: ${characteristic.uuid} -> $status")
                wrappedCallback.onCharacteristicRead(gatt, characteristic, status)
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                MatterSDKLogD(TAG, "${gatt.device.name}.onCharacteristicWrite: ${characteristic.uuid} -> $status")
                wrappedCallback.onCharacteristicWrite(gatt, characteristic, status)
            }

            override fun onDescriptorRead(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int
            ) {
                MatterSDKLogD(TAG, "${gatt.device.name}.onDescriptorRead: ${descriptor.uuid} -> $status")
                wrappedCallback.onDescriptorRead(gatt, descriptor, status)
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int
            ) {
                MatterSDKLogD(TAG, "${gatt.device.name}.onDescriptorWrite: ${descriptor.uuid} -> $status")
                wrappedCallback.onDescriptorWrite(gatt, descriptor, status)
            }

            override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
                MatterSDKLogD(TAG, "${gatt.device.name}.onReadRemoteRssi: $rssi -> $status")
                wrappedCallback.onReadRemoteRssi(gatt, rssi, status)
            }

            override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) {
                MatterSDKLogD(TAG, "${gatt.device.name}.onReliableWriteCompleted: $status")
                wrappedCallback.onReliableWriteCompleted(gatt, status)
            }
        }
    }
}
