/*
 * Reads and overwrites the access control list of a connected Matter device, translating between
 * CHIP access control structs and plain string-keyed maps. Both public operations open the device
 * through ChipClient.withConnectedDevice and talk to the Access Control cluster on endpoint 0.
 * Each turns the cluster's callback into a suspending result with suspendCoroutine. Reads convert
 * every struct to a map, while updates parse every map back into a struct before writing the whole
 * list at once. Failures are logged and rethrown to the caller.
 */
package com.drasanex.matter_sdk.matter.cluster_handler

import android.content.Context
import chip.devicecontroller.ChipClusters.AccessControlCluster
import chip.devicecontroller.ChipClusters.DefaultClusterCallback
import chip.devicecontroller.ChipStructs.AccessControlClusterAccessControlEntryStruct
import chip.devicecontroller.ChipStructs.AccessControlClusterAccessControlTargetStruct
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.utils.UInt64Utils
import java.util.Optional
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class AccessControlClusterHandler(private val context: Context) {

    companion object {
        private const val TAG = "ACLHandler"
    }

    /**
     * The subjects and targets keys are added only when the struct's list is non-null, so callers
     * must treat an absent key as "no list". Each subject is converted with
     * UInt64Utils.longToDecStringUnsigned.
     */
    private fun convertAclEntryToMap(entry: AccessControlClusterAccessControlEntryStruct): Map<String, Any?> {
        return mutableMapOf<String, Any?>().apply {
            put("privilege", entry.privilege)
            put("authMode", entry.authMode)
            put("fabricIndex", entry.fabricIndex)
            entry.subjects?.let { subjects ->
                put("subjects", subjects.map { UInt64Utils.longToDecStringUnsigned(it) })
            }
            entry.targets?.let { targets ->
                put("targets", targets.map { target ->
                    mapOf(
                        "endpoint" to target.endpoint,
                        "cluster" to target.cluster,
                        "deviceType" to target.deviceType
                    )
                })
            }
        }
    }

    /**
     * Returns null when privilege, authMode or fabricIndex is missing or not a Number. Numeric
     * values are cut down with toInt, so 5.0 becomes 5. The fifth struct argument is always
     * Optional.empty().
     */
    fun createAclEntryFromMap(map: Map<*, *>): AccessControlClusterAccessControlEntryStruct? {
        try {
            val privilege = (map["privilege"] as? Number)?.toInt() ?: return null
            val authMode = (map["authMode"] as? Number)?.toInt() ?: return null
            val fabricIndex = (map["fabricIndex"] as? Number)?.toInt() ?: return null

            val subjectsList = map["subjects"] as? List<*>
            // String subjects go through UInt64Utils.decStringToLongUnsafe and numeric subjects
            // through toLong. Any other element is silently dropped, and a missing list yields an
            // empty list rather than null.
            val subjects = ArrayList(subjectsList?.mapNotNull {
                when (it) {
                    is String -> UInt64Utils.decStringToLongUnsafe(it)
                    is Number -> it.toLong()
                    else -> null
                }
            } ?: emptyList())

            val targetsList = map["targets"] as? List<*>
            // Elements that are not maps are dropped. A target field that is absent or not a
            // Number becomes null in the struct.
            val targets = ArrayList(targetsList?.mapNotNull {
                (it as? Map<*, *>)?.let { targetMap ->
                    AccessControlClusterAccessControlTargetStruct(
                        (targetMap["cluster"] as? Number)?.toLong(),
                        (targetMap["endpoint"] as? Number)?.toInt(),
                        (targetMap["deviceType"] as? Number)?.toLong()
                    )
                }
            } ?: emptyList())

            return AccessControlClusterAccessControlEntryStruct(
                privilege,
                authMode,
                subjects,
                targets,
                Optional.empty(),
                fabricIndex
            )
        } catch (e: Exception) {
            // Any exception thrown while parsing is turned into null, so updateAclList's count
            // check rejects the whole list.
            MatterSDKLogE(TAG, "创建ACL条目时发生异常: ${e.message}", e)
            return null
        }
    }

    suspend fun readAclList(deviceId: Long): List<Map<String, Any?>> {
        MatterSDKLogD(TAG, "读取ACL列表，设备ID: $deviceId")
        return try {
            // The returned value of this block becomes readAclList's result.
            ChipClient.withConnectedDevice(context, deviceId) { devicePointer ->
                val aclCluster = AccessControlCluster(devicePointer, 0)
                val aclList = suspendCoroutine<List<AccessControlClusterAccessControlEntryStruct>> { continuation ->
                    aclCluster.readAclAttribute(object : AccessControlCluster.AclAttributeCallback {
                        override fun onSuccess(value: MutableList<AccessControlClusterAccessControlEntryStruct>?) {
                            // A null attribute value is reported as an empty list, never as null.
                            continuation.resume(value ?: emptyList())
                        }
                        override fun onError(ex: Exception) {
                            continuation.resumeWithException(ex)
                        }
                    })
                }
                val result = aclList.map { convertAclEntryToMap(it) }
                MatterSDKLogD(TAG, "成功获取ACL列表，条目数: ${result.size}")
                result
            }
        } catch (e: Exception) {
            MatterSDKLogE(TAG, "读取ACL失败: ${e.message}", e)
            // Rethrown after logging, so callers still see connection and read errors.
            throw e
        }
    }

    suspend fun updateAclList(deviceId: Long, aclListFromArgs: List<Map<*, *>>) {
        MatterSDKLogD(TAG, "更新(覆盖)ACL列表，设备ID: $deviceId")
        try {
            ChipClient.withConnectedDevice(context, deviceId) { devicePointer ->
                val aclCluster = AccessControlCluster(devicePointer, 0)
                // Entries that fail to parse are removed here. For example, three maps with one
                // missing privilege yield two structs, so the size check below throws before
                // anything is written.
                val newAclList = ArrayList(aclListFromArgs.mapNotNull { createAclEntryFromMap(it) })

                // The write replaces the whole list, so every entry must parse
                if (newAclList.size != aclListFromArgs.size) {
                    throw IllegalArgumentException("Failed to parse one or more ACL entries in the list")
                }

                // Suspends until the write callback fires. An error resumes the coroutine with
                // that exception.
                suspendCoroutine<Unit> { continuation ->
                    aclCluster.writeAclAttribute(object : DefaultClusterCallback {
                        override fun onSuccess() {
                            continuation.resume(Unit)
                        }
                        override fun onError(ex: Exception) {
                            continuation.resumeWithException(ex)
                        }
                    }, newAclList)
                }
                MatterSDKLogD(TAG, "成功更新(覆盖)ACL列表")
            }
        } catch (e: Exception) {
            // The parse-count IllegalArgumentException is also logged here before being rethrown.
            MatterSDKLogE(TAG, "写入ACL失败: ${e.message}", e)
            throw e
        }
    }
}
