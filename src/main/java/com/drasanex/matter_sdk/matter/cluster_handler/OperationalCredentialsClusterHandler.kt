/*
 * Reads the CurrentFabricIndex attribute from a Matter device's Operational Credentials cluster
 * and returns it as an Int. ChipClient.withConnectedDevice supplies a device pointer, and a
 * cluster object bound to endpoint 0 issues the read. suspendCoroutine turns the success/error
 * callback pair into a suspending result. Any failure is logged and rethrown unchanged.
 */
package com.drasanex.matter_sdk.matter.cluster_handler

import android.content.Context
import chip.devicecontroller.ChipClusters
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * OperationalCredentialsCluster 处理类
 */
class OperationalCredentialsClusterHandler(private val context: Context) {
    companion object {
        private const val TAG = "OperationalCredentialsClusterHandler"
    }

    /**
     * 读取 CurrentFabricIndex 属性
     */
    suspend fun readCurrentFabricIndex(deviceId: Long): Int {
        MatterSDKLogD(TAG, "读取CurrentFabricIndex，设备ID: $deviceId")
        
        try {
            // The lambda's value becomes this function's result, and an exception from connecting
            // or from the read reaches the catch below.
            return ChipClient.withConnectedDevice(context, deviceId) { devicePtr ->
                // 创建 OperationalCredentialsCluster
                val operationalCredentialsCluster = 
                    ChipClusters.OperationalCredentialsCluster(devicePtr, 0)
                
                // 读取 CurrentFabricIndex 属性
                val fabricIndex = suspendCoroutine<Int> { continuation ->
                    operationalCredentialsCluster.readCurrentFabricIndexAttribute(
                        object : ChipClusters.IntegerAttributeCallback {
                            override fun onSuccess(value: Int) {
                                // The coroutine stays suspended until one of these two callbacks
                                // resumes the continuation.
                                continuation.resume(value)
                            }
                            
                            override fun onError(ex: Exception) {
                                // resumeWithException rethrows the native error at the suspension
                                // point, so it reaches the catch with its original type.
                                continuation.resumeWithException(ex)
                            }
                        })
                }
                MatterSDKLogD(TAG, "成功读取CurrentFabricIndex: $fabricIndex")
                return@withConnectedDevice fabricIndex
            }
        } catch (e: Exception) {
            MatterSDKLogE(TAG, "读取CurrentFabricIndex失败: ${e.message}", e)
            // Rethrowing after logging lets callers handle the original exception.
            throw e
        }
    }
}
