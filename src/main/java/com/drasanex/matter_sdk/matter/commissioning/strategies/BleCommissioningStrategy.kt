/*
 * Commissions a Matter device over Bluetooth LE. It scans by discriminator, opens a GATT link with
 * doubling retry delays, and opens a PASE session through the controller. It then waits on the
 * PASE completion signal before reading device capabilities, resolving network credentials through
 * the injected suspend callbacks and calling commissionDevice. Failures before that point return
 * CommissionResult.Failure, with code "100" for scan, "101" for GATT and "104" for controller
 * calls. After commissionDevice the coroutine only suspends, so it ends only through cancellation,
 * and a finally block hands the credential buffers to cleanupSensitive and closes the GATT link
 * under NonCancellable.
 */
package com.drasanex.matter_sdk.matter.commissioning.strategies

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.content.Context
import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.NetworkCredentials
import com.drasanex.error_code_core.YLECCCommonReason
import com.drasanex.error_code_core.YLECCLocation
import com.drasanex.error_code_core.at
import com.drasanex.matter_sdk.errors.Commissioning
import com.drasanex.matter_sdk.errors.PairingPrelude
import com.drasanex.matter_sdk.errors.Transport
import com.drasanex.matter_sdk.matter.GattCallback
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.bluetooth.BluetoothManager
import com.drasanex.matter_sdk.matter.connect.ConnectConfig
import com.drasanex.matter_sdk.matter.connect.listener.CommissioningListener
import com.drasanex.matter_sdk.matter.connect.state.StateReporter
import com.drasanex.matter_sdk.matter.utils.ChipErrorUtils
import com.drasanex.matter_sdk.matter.utils.logToDart
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Drives one BLE commissioning run per execute call. paseCompletionSignal is awaited between
 * establishPaseConnection and the capability read. requestThreadOd and requestWiFiCred are not
 * called here; both are passed to resolveNetworkCredentials, which may ask the caller for
 * credentials keyed by deviceId, vendorId and productId.
 */
class BleCommissioningStrategy(
    private val paseCompletionSignal: CommissioningListener.PaseCompletionSignal,
    private val requestThreadOd: suspend (deviceId: Long, vendorId: Int, productId: Int) -> ByteArray,
    private val requestWiFiCred: suspend (deviceId: Long, vendorId: Int, productId: Int) -> Pair<String, String>
) : CommissioningStrategy {

    companion object {
        private const val TAG = "BleStrategy"
    }

    /**
     * Scan and connect calls run here with no runtime permission check, so Bluetooth permissions
     * must already be granted before execute is called.
     */
    @SuppressLint("MissingPermission")
    override suspend fun execute(
        context: Context,
        controller: ChipDeviceController,
        params: CommissioningParams,
        sessionId: Long
    ): CommissionResult {
        // These locals are declared outside the try so the finally block can still release the
        // manager, GATT handle and credential bytes on every return or throw path.
        var bleManager: BluetoothManager? = null
        var bluetoothGatt: BluetoothGatt? = null
        // Stays 0 unless a GATT connect succeeds; only a non-zero value from getConnectionId
        // reaches establishPaseConnection.
        var connectionId: Int = 0
        // Filled by resolveNetworkCredentials with byte arrays that carry credential material, so
        // cleanup in finally can reach them even if commissioning fails midway.
        val temporaryCredentialBuffers = mutableListOf<ByteArray>()
        var commissioningCredentials: NetworkCredentials? = null

        try {
            MatterSDKLogI(
                TAG,
                "Starting BLE scan for discriminator=${params.discriminator}, sid=$sessionId"
            )
            logToDart("正在扫描:${params.discriminator}")
            bleManager = BluetoothManager()
            StateReporter.report("onSearchDevice", 0, sessionId)
            // A null scan result, or one with no device, takes the else branch below and returns
            // code "100" with a Timeout reason.
            val scanResult = bleManager.getBluetoothResult(params.discriminator, params.hasShortDiscriminator)
            val device = scanResult?.device

            if (device != null) {
                MatterSDKLogI(TAG, "Found device via BLE: ${device.address}")
                StateReporter.report("onSearchDevice", 0, sessionId)
                logToDart("正在连接...")
                // Retry GATT connection with exponential backoff
                var retryCount = 0
                // The wait doubles after each failure up to the cap. With an initial 500 ms, a cap
                // of 2000 ms and 5 attempts, the waits are 500, 1000, 2000 and 2000. The fifth
                // failure returns without waiting.
                val maxRetries = ConnectConfig.BleConnectMaxRetries
                var retryDelay = ConnectConfig.BleConnectRetryInitialDelayMs
                val maxRetryDelay = ConnectConfig.BleConnectRetryMaxDelayMs
                var gattConnected = false

                // If maxRetries is 0 or less the loop never runs, and the check after the loop
                // returns the "101" failure.
                while (retryCount < maxRetries) {
                    MatterSDKLogI(TAG, "BLE GATT connection attempt ${retryCount + 1}/$maxRetries")

                    // Closes the handle left by the previous failed attempt before reconnecting;
                    // on the first pass bluetoothGatt is still null.
                    bleManager.disconnectAndAwaitClosed(
                        gatt = bluetoothGatt,
                        logTag = "retry",
                    )
                    // Cleared so that if connect throws, finally does not try to close a handle
                    // that was already closed here.
                    bluetoothGatt = null

                    // First attempt: don't call controller.close() - just try the GATT connection
                    // Later attempts: call controller.close() to reset connectionId
                    if (retryCount > 0) {
                        MatterSDKLogI(TAG, "[retry] Calling controller.close() to reset connectionId...")
                        try {
                            controller.close()
                            MatterSDKLogI(TAG, "[retry] controller.close() completed - connectionId reset")
                        } catch (closeErr: Exception) {
                            MatterSDKLogI(TAG, "[retry] controller.close() failed: ${closeErr.message}")
                        }
                    }

                    // Connect to device
                    StateReporter.report("onConnectDevice", 0, sessionId)
                    // The callback ignores every event; success is judged only by whether connect
                    // returns a non-null handle.
                    bluetoothGatt = bleManager.connect(context, device, GattCallback { _, _, _ -> })

                    if (bluetoothGatt != null) {
                        // This id is what ties the controller's PASE request to this particular
                        // GATT link.
                        connectionId = bleManager.getConnectionId()
                        MatterSDKLogI(TAG, "BLE GATT connection established, connectionId: $connectionId")
                        gattConnected = true
                        break
                    }

                    MatterSDKLogE(TAG, "BLE GATT connection failed, GATT is null.")

                    // On the final attempt this returns at once, so no delay is spent after the
                    // last failure.
                    if (retryCount >= maxRetries - 1) {
                        val err =
                            Transport.Ops.ble_connect.at(YLECCLocation.Client)
                                .known(YLECCCommonReason.BtDisconnected)
                        return CommissionResult.Failure(
                            chipErrorCode = "101",
                            ylError = err,
                            message = "Bluetooth GATT connection failed after $maxRetries attempts."
                        )
                    }

                    MatterSDKLogI(TAG, "GATT connection failed, waiting ${retryDelay}ms before retry...")
                    delay(retryDelay)
                    // Doubling before the cap: 1500 becomes 3000, then min(3000, cap) is kept.
                    retryDelay = (retryDelay * 2).coerceAtMost(maxRetryDelay)
                    retryCount++
                }

                if (!gattConnected || bluetoothGatt == null) {
                    val err =
                        Transport.Ops.ble_connect.at(YLECCLocation.Client)
                            .known(YLECCCommonReason.BtDisconnected)
                    return CommissionResult.Failure(
                        chipErrorCode = "101",
                        ylError = err,
                        message = "Bluetooth GATT connection failed (no GATT) after retries."
                    )
                }

                try {
                    MatterSDKLogI(
                        TAG,
                        "Calling establishPaseConnection - deviceId: ${params.deviceId}"
                    )
                    logToDart("pair call back, Pairing status update: starting")

                    MatterSDKLogI(
                        TAG,
                        "establishPaseConnection params: gatt=${bluetoothGatt?.device?.address}, connId=$connectionId, deviceId=${params.deviceId}, credentialMode=two_stage"
                    )

                    // A separate try gives a failure of the PASE call itself the open_pase
                    // operation, while later failures in the outer catch are tagged
                    // commission_start.
                    try {
                        controller.establishPaseConnection(
                            params.deviceId,
                            connectionId,
                            params.setupPinCode
                        )
                    } catch (e: Exception) {
                        MatterSDKLogE(TAG, "establishPaseConnection failed: ${e.message}", e)
                        val ylError = ChipErrorUtils.buildYlError(
                            PairingPrelude.Ops.open_pase,
                            YLECCLocation.Client,
                            e,
                            YLECCCommonReason.InternalCrash
                        )
                        return CommissionResult.Failure(
                            chipErrorCode = "104",
                            ylError = ylError,
                            message = "establishPaseConnection API failed: ${e.message}"
                        )
                    }

                    StateReporter.report("onPairDevice", 0, sessionId)

                    MatterSDKLogI(
                        TAG,
                        "Awaiting PASE completion callback... sid=$sessionId"
                    )
                    // readPaseInfo below needs the PASE session, so capabilities are read only
                    // after this signal completes.
                    paseCompletionSignal.awaitComplete()

                    MatterSDKLogI(
                        TAG,
                        "PASE completed. Reading device capabilities before commissionDevice, sid=$sessionId"
                    )
                    // On failure pairing is stopped before returning, so the device is not left
                    // holding an open PASE session.
                    val paseCommissioningInfo = try {
                        TwoStageCommissioningSupport.readPaseInfo(
                            context = context,
                            deviceId = params.deviceId
                        )
                    } catch (throwable: Throwable) {
                        // Cancellation is rethrown so that a cancelled scope is not reported as a
                        // missing-information failure.
                        if (throwable is CancellationException) {
                            throw throwable
                        }
                        TwoStageCommissioningSupport.stopDevicePairingSafely(
                            controller = controller,
                            deviceId = params.deviceId,
                            reason = "read PASE commissioning info failed"
                        )
                        return TwoStageCommissioningSupport.buildMissingPaseInfoFailure(throwable)
                    }
                    // Any throwable is caught, and shouldPropagateCredentialThrowable decides
                    // which ones escape; the rest stop pairing and return buildCredentialFailure
                    // with the capability info.
                    val resolvedCredentials = try {
                        TwoStageCommissioningSupport.resolveNetworkCredentials(
                            info = paseCommissioningInfo,
                            sessionId = sessionId,
                            requestThreadOd = requestThreadOd,
                            requestWiFiCred = requestWiFiCred,
                            sensitiveBytes = temporaryCredentialBuffers
                        )
                    } catch (throwable: Throwable) {
                        if (TwoStageCommissioningSupport.shouldPropagateCredentialThrowable(throwable)) {
                            throw throwable
                        }
                        TwoStageCommissioningSupport.stopDevicePairingSafely(
                            controller = controller,
                            deviceId = params.deviceId,
                            reason = "resolve network credentials failed"
                        )
                        return TwoStageCommissioningSupport.buildCredentialFailure(
                            info = paseCommissioningInfo,
                            t = throwable
                        )
                    }
                    // Kept in the outer variable so finally can clean these credentials even if
                    // commissionDevice throws.
                    commissioningCredentials = resolvedCredentials

                    MatterSDKLogI(
                        TAG,
                        "Calling commissionDevice with two-stage credentials. deviceId=${params.deviceId}, vendorId=${paseCommissioningInfo.vendorId}, productId=${paseCommissioningInfo.productId}, supportsWifi=${paseCommissioningInfo.supportsWifi}, supportsThread=${paseCommissioningInfo.supportsThread}"
                    )
                    controller.commissionDevice(
                        params.deviceId,
                        TwoStageCommissioningSupport.buildCommissionParameters(resolvedCredentials)
                    )

                    MatterSDKLogI(TAG, "Awaiting commissioning callbacks... sid=$sessionId")
                    // Never returns normally, so this method yields no success result. It ends
                    // when the caller cancels, and finally then closes the GATT link.
                    awaitCancellation()
                } catch (e: CancellationException) {
                    // java.util.concurrent.CancellationException is an Exception subclass, so this
                    // clause must precede the next one or cancellation would become a "104"
                    // Failure.
                    throw e
                } catch (e: Exception) {
                    MatterSDKLogE(
                        TAG,
                        "BLE two-stage commissioning API failed: ${e.message}",
                        e
                    )
                    // PASE may be open by now, so pairing is stopped as on the other failure paths.
                    TwoStageCommissioningSupport.stopDevicePairingSafely(controller, params.deviceId, "BLE two-stage commissioning API failed")
                    // Reached for exceptions from readPaseInfo's callers onward that were
                    // rethrown, from buildCommissionParameters or from commissionDevice; the
                    // original exception is passed in so buildYlError can derive the error from
                    // it.
                    val ylError = ChipErrorUtils.buildYlError(
                        Commissioning.Ops.commission_start,
                        YLECCLocation.Client,
                        e,
                        YLECCCommonReason.InternalCrash
                    )
                    return CommissionResult.Failure(
                        chipErrorCode = "104",
                        ylError = ylError,
                        message = "BLE two-stage commissioning API failed: ${e.message}"
                    )
                }
            } else {
                // Reached only when the scan produced no device; no GATT was opened, so finally
                // only releases the manager state.
                logToDart("device not found error")
                MatterSDKLogE(TAG, "Device not found via BLE scan, discriminator=${params.discriminator}")
                val err = Transport.Ops.scan.at(YLECCLocation.Client)
                    .known(YLECCCommonReason.Timeout)
                return CommissionResult.Failure(
                    chipErrorCode = "100",
                    ylError = err,
                    message = "Device with discriminator ${params.discriminator} not found via BLE scan."
                )
            }
        } finally {
            // Runs on every exit path, including early returns from inside the retry loop, before
            // any credentials were resolved, when both arguments are null or empty.
            TwoStageCommissioningSupport.cleanupSensitive(
                credentials = commissioningCredentials,
                sensitiveBytes = temporaryCredentialBuffers
            )
            // A suspending disconnect in an already cancelled coroutine would be cancelled at its
            // first suspension point. NonCancellable lets the close finish after awaitCancellation
            // is interrupted.
            withContext(NonCancellable) {
                cleanupBluetoothResources(
                    bleManager = bleManager,
                    bluetoothGatt = bluetoothGatt
                )
            }
        }
    }

    // Closes the GATT link this attempt opened; failures are only logged.
    private suspend fun cleanupBluetoothResources(bleManager: BluetoothManager?, bluetoothGatt: BluetoothGatt?) {
        // runCatching stops a close failure from replacing the result or exception already leaving
        // execute through finally. A null manager, as when BluetoothManager construction throws,
        // makes the call a no-op.
        runCatching { bleManager?.disconnectAndAwaitClosed(bluetoothGatt, "cleanup") }
            .onFailure { MatterSDKLogE(TAG, "cleanupBluetoothResources failed: ${it.message}", it) }
    }
}
