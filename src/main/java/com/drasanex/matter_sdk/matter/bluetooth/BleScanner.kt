/*
 * Runs at most one BLE scan at a time and suspends the caller until an advertisement passes the
 * filter, the scan fails, it is cancelled or it times out. activeScan is the only shared state,
 * and lock guards it. finish is the single exit path: it claims the scan, stops it and resumes its
 * continuation at most once. Each advertisement is also passed through a shared debug gate that
 * decides which log lines are written.
 */
package com.drasanex.matter_sdk.matter.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.discover.DiscoverCommissionableNodesByBle
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * BleScanner 单例：同一时刻只有一个 BLE 扫描。新扫描抢占旧扫描（PREEMPTED），stopCurrentScan 停止当前扫描
 * （EXPLICIT_STOP），调用方取消时停止扫描（CALLER_CANCELLED）；扫描失败抛 [BleScanFailedException]，超时返回 null。
 */
@SuppressLint("MissingPermission")
object BleScanner {
    private const val TAG = "BleScanner"

    /**
     * Shared by every scan, so its counters and on/off state carry over from one scan to the next.
     */
    private val advDebugGate = BleAdvDebugGate()
    /**
     * Guards only activeScan. Stopping the scan and resuming the caller happen outside it.
     */
    private val lock = Any()
    /**
     * Null while idle. finish sets it back to null before doing anything else, so a second finish
     * for the same scan finds nothing to end.
     */
    private var activeScan: ActiveScan? = null

    /**
     * scanner and callback stay null until just before startScan. A finish on an early path
     * therefore has nothing to stop and only resumes the continuation.
     */
    private class ActiveScan(val continuation: CancellableContinuation<ScanResult?>) {
        var scanner: BluetoothLeScanner? = null
        var callback: ScanCallback? = null
    }

    fun setBleAdvDebugEnabled(enabled: Boolean) {
        advDebugGate.enabled = enabled
    }

    /**
     * Ends whatever scan is active with EXPLICIT_STOP. If no scan is active, finish returns at
     * once.
     */
    fun stopCurrentScan(reason: String) {
        MatterSDKLogI(TAG, "stopCurrentScan reason=%s", reason)
        finish(null, null, BleScanCancelledException(BleScanCancelReason.EXPLICIT_STOP, "BLE scan stopped: $reason"))
    }

    /**
     * Returns the first advertisement that passes the filter. On timeout, withTimeoutOrNull
     * cancels the inner block, the cancellation handler stops the scan, and the caller gets null.
     */
    suspend fun scanOnce(
        discriminator: Int,
        isShortDiscriminator: Boolean,
        timeoutMs: Long,
        minRssiDbm: Int,
        enableConnectableSoftFilter: Boolean
    ): ScanResult? = withTimeoutOrNull(timeoutMs) {
        suspendCancellableCoroutine { continuation ->
            val scan = ActiveScan(continuation)
            // Ends the previous caller's scan first, resuming it with PREEMPTED, and only then
            // registers this scan as active.
            finish(null, null, BleScanCancelledException(BleScanCancelReason.PREEMPTED, "BLE scan preempted by a new scan"))
            synchronized(lock) { activeScan = scan }
            // Passes this scan rather than null, so a cancellation that arrives after a newer scan
            // took over leaves the newer scan running.
            continuation.invokeOnCancellation {
                finish(scan, null, BleScanCancelledException(BleScanCancelReason.CALLER_CANCELLED, "BLE scan cancelled by caller"))
            }
            // Null when the device has no Bluetooth adapter or when the LE scanner is unavailable,
            // for example while Bluetooth is off.
            val scanner = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner
            if (scanner == null) {
                // Resumes with SCAN_FAILED_INTERNAL_ERROR before startScan is reached.
                // suspendCancellableCoroutine allows resuming inside its own block.
                finish(scan, null, BleScanFailedException(ScanCallback.SCAN_FAILED_INTERNAL_ERROR))
                return@suspendCancellableCoroutine
            }
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // Every advertisement is logged, even those the filter then rejects.
                    logAdvertisement(result, discriminator, isShortDiscriminator)
                    if (passesScanFilter(result, discriminator, isShortDiscriminator, minRssiDbm, enableConnectableSoftFilter)) {
                        // Further results after the first match reach finish with a scan that is
                        // no longer active, so they are ignored.
                        finish(scan, result, null)
                    }
                }

                override fun onScanFailed(errorCode: Int) {
                    finish(scan, null, BleScanFailedException(errorCode))
                }
            }
            // Set before startScan so that finish, called from the callback or a cancellation, can
            // find the scanner and callback and stop them.
            scan.scanner = scanner
            scan.callback = callback
            // Masks the discriminator to 12 bits for the log; for example, 0x1A5C is logged as
            // 0xA5C.
            MatterSDKLogI(TAG, "scanOnce start disc=0x%03X short=%s timeoutMs=%d", discriminator and 0xFFF, isShortDiscriminator.toString(), timeoutMs)
            // No ScanFilter is given, so every advertisement reaches onScanResult and the
            // filtering happens there. Low-latency mode reports results as fast as the platform
            // allows.
            scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
        }
    }

    /** Ends [scan] (or the active scan when null) if it is still the active one. */
    private fun finish(scan: ActiveScan?, result: ScanResult?, error: Throwable?) {
        val target = synchronized(lock) {
            // Idle means there is nothing to finish, for example on a later result after a match.
            val current = activeScan ?: return
            // A stale scan is left alone, such as the cancellation of a scan that was already
            // preempted.
            if (scan != null && scan !== current) return
            activeScan = null
            current
        }
        MatterSDKLogD(TAG, "scan finished: found=%s, error=%s", (result != null).toString(), error?.message ?: "none")
        // Failures from stopScan are swallowed so that the continuation below is still resumed.
        runCatching { target.callback?.let { target.scanner?.stopScan(it) } }
        // A continuation already cancelled by timeout or by the caller must not be resumed. The
        // scan has already been stopped above.
        if (!target.continuation.isActive) return
        if (error != null) target.continuation.resumeWithException(error) else target.continuation.resume(result)
    }

    /**
     * Reads the Matter service data, if any. It derives the upper four bits of the parsed 12-bit
     * discriminator for short matching, so 0xA5C gives 0xA. The gate then decides whether a
     * summary line, a detail line or both are written.
     */
    private fun logAdvertisement(result: ScanResult, discriminator: Int, isShortDiscriminator: Boolean) {
        val serviceData = result.scanRecord?.getServiceData(DiscoverCommissionableNodesByBle.CHIP_PARCEL_UUID)
        val parsed = serviceData?.let { DiscoverCommissionableNodesByBle.parseServiceData(it) }
        val address = result.device?.address ?: "unknown"
        val decision = advDebugGate.evaluate(
            address, result.rssi, serviceData != null, discriminator, isShortDiscriminator,
            parsed?.discriminator, parsed?.discriminator?.let { (it ushr 8) and 0xF }
        )
        if (decision.emitSummary) {
            MatterSDKLogD(TAG, "adv addr=%s rssi=%d important=%s dropped=%d/%d", address, result.rssi,
                decision.importantAdv.toString(), decision.droppedSummarySinceLastSummary, decision.droppedDetailSinceLastSummary)
        }
        // The detail line needs service data, because it prints those bytes as one hex string with
        // no separators.
        if (decision.emitDetail && serviceData != null) {
            MatterSDKLogD(TAG, "adv detail addr=%s serviceData=%s", address, serviceData.joinToString("", transform = HexByteFormatter))
        }
    }
}
