package com.drasanex.matter_sdk.matter.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanResult
import android.content.Context

import chip.platform.BleCallback

import com.drasanex.matter_sdk.matter.GattCallback
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import com.drasanex.matter_sdk.matter.utils.BlePermissionChecker

import java.util.concurrent.CancellationException

import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * 蓝牙管理器
 *
 * 薄协调层，将设备**发现**（扫描）与设备**连接**（GATT）解耦：
 * - 扫描由 [BleScanner] 单例负责。
 * - 连接、断开、CHIP 回调由 [BleConnector] 负责。
 */
@SuppressLint("MissingPermission")
@ExperimentalCoroutinesApi
class BluetoothManager : BleCallback {
    companion object {
        /**
         * Used for the English log lines, while _tag below labels the Chinese ones; scan failures
         * and unmet permission checks are logged under both.
         */
        private const val TAG = "chip.BluetoothManager"
        private const val _tag = "BluetoothManager"

        /** 停止全局扫描（使用同一 [BleScanner] 单例） */
        fun stopGlobalScanSafe() {
            // BleScanner is a single shared object, so this stops whichever scan is currently
            // running, including one started through a different BluetoothManager instance.
            BleScanner.stopCurrentScan("BluetoothManager.stopGlobalScanSafe")
        }
    }

    /**
     * Each BluetoothManager owns its own connector, so connection state, CHIP close callbacks and
     * the connection id are per instance, while scanning is shared through BleScanner.
     */
    private val connector = BleConnector()

    /**
     * 获取蓝牙设备
     *
     * @param discriminator 设备判别符
     * @return 蓝牙设备，未找到返回null
     */
    suspend fun getBluetoothDevice(
        discriminator: Int,
        isShortDiscriminator: Boolean
    ): BluetoothDevice? {
        MatterSDKLogI(_tag, "开始获取蓝牙设备 - discriminator: %d, isShortDiscriminator: %s", discriminator, isShortDiscriminator)
        // Uses the defaults of getBluetoothResult, a 15000 ms timeout, a -90 dBm floor and the
        // connectable soft filter off, and lets its exceptions propagate unchanged.
        val scanResult = getBluetoothResult(discriminator, isShortDiscriminator)
        return scanResult?.device
    }

    /**
     * 获取蓝牙扫描结果（包含设备和信号强度）
     *
     * 委托 [BleScanner.scanOnce] 执行。
     *
     * @param discriminator 设备判别符
     * @param isShortDiscriminator 是否为短判别符
     * @return BLE 扫描结果，未找到返回 null；扫描失败时抛 [BleScanFailedException]；取消/竞争时抛 [kotlinx.coroutines.CancellationException]
     */
    suspend fun getBluetoothResult(
        discriminator: Int,
        isShortDiscriminator: Boolean,
        timeoutMs: Long = 15000L,
        minRssiDbm: Int = -90,
        enableConnectableSoftFilter: Boolean = false
    ): ScanResult? {
        MatterSDKLogI(_tag, "开始蓝牙扫描 - discriminator: %d, isShortDiscriminator: %s, timeoutMs=%d, minRssi=%d, connectableSoft=%s",
            discriminator, isShortDiscriminator, timeoutMs, minRssiDbm, enableConnectableSoftFilter.toString())

        // Every catch branch only logs and rethrows the same exception, so callers still see the
        // original type; any other exception passes through unlogged.
        return try {
            BleScanner.scanOnce(discriminator, isShortDiscriminator, timeoutMs, minRssiDbm, enableConnectableSoftFilter)
        } catch (e: BleScanFailedException) {
            MatterSDKLogE(_tag, "蓝牙扫描失败 - 错误码: %d", e.code)
            MatterSDKLogE(TAG, "Scan failed ${e.code}")
            MatterSDKLogW(_tag, "扫描失败被区分为错误，而非“无设备/超时”")
            throw e
        } catch (e: BleScanCancelledException) {
            MatterSDKLogW(_tag, "蓝牙扫描取消 reason=%s, detail=%s", e.reason.name, e.message ?: "cancelled")
            throw e
        } catch (e: CancellationException) {
            MatterSDKLogW(_tag, "蓝牙扫描被取消/抢占: ${e.message ?: "cancelled"}")
            throw e
        }
    }

    /**
     * 获取蓝牙扫描结果（带权限检查，供外部调用使用）
     *
     * 先检查硬性权限条件，满足后再进行扫描
     *
     * @param context Android上下文，用于权限检查
     * @param discriminator 设备判别符
     * @param isShortDiscriminator 是否为短判别符
     * @return BLE 扫描结果，权限不足/未找到返回 null；扫描失败时抛 [BleScanFailedException]；取消/竞争时抛 [kotlinx.coroutines.CancellationException]
     */
    suspend fun getBluetoothResultWithPermissionCheck(
        context: Context,
        discriminator: Int,
        isShortDiscriminator: Boolean,
        timeoutMs: Long = 15000L,
        minRssiDbm: Int = -90,
        enableConnectableSoftFilter: Boolean = false
    ): ScanResult? {
        MatterSDKLogI(
            _tag,
            "开始蓝牙扫描（带权限检查） - discriminator: %d, isShortDiscriminator: %s, timeoutMs=%d, minRssi=%d, connectableSoft=%s",
            discriminator,
            isShortDiscriminator,
            timeoutMs,
            minRssiDbm,
            enableConnectableSoftFilter.toString(),
        )

        // 检查硬性权限条件
        val permissionStatus = BlePermissionChecker.checkBleScanPermissions(context)
        // When a hard requirement fails, no scan is started and null is returned, so a null from
        // this method can mean either missing permissions or no matching device, and the return
        // value alone cannot tell them apart.
        if (!permissionStatus.hardRequirementsMet) {
            val hint = BlePermissionChecker.getPermissionHint(permissionStatus)
            MatterSDKLogE(_tag, "BLE扫描硬性条件不满足: $hint")
            MatterSDKLogE(TAG, "BLE scan hard requirements not met: $hint")
            return null
        }

        // 如果有建议警告，记录但不阻止扫描
        if (permissionStatus.advisoryWarnings.isNotEmpty()) {
            // Advisory warnings are only logged at info level; they never block the scan that
            // follows.
            permissionStatus.advisoryWarnings.forEach { warning ->
                MatterSDKLogI(_tag, "建议: $warning")
            }
        }

        // 硬性条件满足，执行扫描
        return getBluetoothResult(
            discriminator,
            isShortDiscriminator,
            timeoutMs = timeoutMs,
            minRssiDbm = minRssiDbm,
            enableConnectableSoftFilter = enableConnectableSoftFilter
        )
    }

    // ====================================================================
    // 委托 BleConnector（连接/断开/CHIP 回调）
    // ====================================================================

    suspend fun connect(context: Context, device: BluetoothDevice, gattCallback: GattCallback): BluetoothGatt? {
        // Pure delegation: the GATT connection and its lifecycle are handled by the connector, and
        // its result is returned as is.
        return connector.connect(context, device, gattCallback)
    }

    /**
     * logTag only labels the connector's log output; the Boolean comes straight from the
     * connector.
     */
    suspend fun disconnectAndAwaitClosed(gatt: BluetoothGatt?, logTag: String = "disconnect"): Boolean {
        return connector.disconnectAndAwaitClosed(gatt, logTag)
    }

    /**
     * Part of the BleCallback contract; the CHIP platform calls it with a connection id, and it is
     * forwarded so the connector can react to that connection closing.
     */
    override fun onNotifyChipConnectionClosed(connId: Int) {
        connector.onNotifyChipConnectionClosed(connId)
    }

    /**
     * Also a BleCallback notification, forwarded unchanged to the same connector.
     */
    override fun onCloseBleComplete(connId: Int) {
        connector.onCloseBleComplete(connId)
    }

    fun getConnectionId(): Int {
        // Read at call time, so it reflects whatever id the connector currently holds rather than
        // a cached value.
        return connector.connectionId
    }
}
