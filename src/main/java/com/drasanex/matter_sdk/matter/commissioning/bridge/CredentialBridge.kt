package com.drasanex.matter_sdk.matter.commissioning.bridge

import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import com.drasanex.matter_sdk.matter.MatterToolPlugin
import com.drasanex.matter_sdk.matter.connect.ConnectConfig
import com.drasanex.matter_sdk.matter.utils.logToDart
import com.drasanex.matter_sdk.utils.ThreadNetworkUtils
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

/**
 * CredentialBridge - 网络凭证异步桥接管理器
 *
 * 职责:
 * - Thread Operational Dataset 请求/响应桥接
 * - Wi-Fi 凭证请求/响应桥接
 * - 基于 sessionId + token 的竞态安全回填
 * - 60s 超时机制
 * - 失败路径明确抛错(无静默回退)
 *
 * 使用模型:
 * 1. 调用 requestThreadOd(sid, vid, pid) 或 requestWiFiCred(sid, vid, pid)
 * 2. 函数内部发送请求到 Dart
 * 3. 函数挂起,等待 Dart 回填
 * 4. 回填时调用 provideThreadOd/provideWiFiCred
 * 5. 挂起函数恢复,返回结果;若超时或错误则抛异常
 */
object CredentialBridge {

    private const val TAG = "CredentialBridge"

    /** sessionId + token 组合键,确保单次匹配 */
    data class CredKey(val sessionId: Long, val token: Long)

    /** Thread OD 等待映射: (sessionId, token) -> Deferred<ByteArray> */
    private val pendingThreadOdRequests = ConcurrentHashMap<CredKey, CompletableDeferred<ByteArray>>()

    /** Wi-Fi 凭证等待映射: (sessionId, token) -> Deferred<Pair<String, String>> (ssid, password) */
    private val pendingWiFiCredRequests = ConcurrentHashMap<CredKey, CompletableDeferred<Pair<String, String>>>()

    /** 单调递增 token 计数器(用于生成唯一请求标识) */
    private val requestCounter = AtomicLong(0)

    /**
     * 请求 Thread Operational Dataset
     *
     * 工作流程:
     * 1. 生成 token
     * 2. 创建 CompletableDeferred
     * 3. 立即发送事件到 Dart
     * 4. 挂起等待 Dart 回填(60s 超时)
     * 5. 返回 byte[] 或抛异常
     *
     * @param sessionId Matter session ID
     * @param vendorId Vendor ID (transparent passthrough)
     * @param productId Product ID (transparent passthrough)
     * @return Thread Operational Dataset bytes
     * @throws CancellationException 调用方取消或超时
     */
    suspend fun requestThreadOd(
        sessionId: Long,
        vendorId: Int,
        productId: Int
    ): ByteArray {
        /**
         * One counter serves both Thread and Wi-Fi requests, so tokens never repeat within the
         * process and start at 1. A stale reply with the same sessionId but an older token cannot
         * complete a newer request.
         */
        val token = requestCounter.incrementAndGet()
        val deferred = CompletableDeferred<ByteArray>()
        /**
         * CredKey is a data class, so lookups match only when both sessionId and token are equal.
         */
        val key = CredKey(sessionId, token)

        /**
         * The waiter is registered before Dart is notified, so a reply that arrives during or
         * right after the notify call still finds its entry.
         */
        pendingThreadOdRequests[key] = deferred

        // 记录请求到 Dart 日志
        logToDart("request_thread_od|sid=$sessionId|token=$token|vendorId=$vendorId|productId=$productId")

        MatterSDKLogI(TAG, "requestThreadOd: sid=$sessionId, token=$token, vendorId=$vendorId, productId=$productId")

        // 通知 Dart 提供凭证
        MatterToolPlugin.notifyCommissioningCredentialRequest(
            mapOf(
                "type" to "thread",
                "sessionId" to sessionId,
                "token" to token,
                "vendorId" to vendorId,
                "productId" to productId
            )
        )

        // 挂起等待回填，60s 超时
        // The entry is removed on any exit, a timeout or a cancel included.
        return try { withTimeout(ConnectConfig.CredRequestTimeoutMs) { deferred.await() } } finally { pendingThreadOdRequests.remove(key) }
    }

    /**
     * 请求 Wi-Fi 凭证
     *
     * 工作流程:
     * 1. 生成 token
     * 2. 创建 CompletableDeferred
     * 3. 立即发送事件到 Dart
     * 4. 挂起等待 Dart 回填(60s 超时)
     * 5. 返回 Pair<SSID, Password> 或抛异常
     *
     * @param sessionId Matter session ID
     * @param vendorId Vendor ID (transparent passthrough)
     * @param productId Product ID (transparent passthrough)
     * @return Pair<SSID, Password>
     * @throws CancellationException 调用方取消或超时
     */
    suspend fun requestWiFiCred(
        sessionId: Long,
        vendorId: Int,
        productId: Int
    ): Pair<String, String> {
        val token = requestCounter.incrementAndGet()
        val deferred = CompletableDeferred<Pair<String, String>>()
        val key = CredKey(sessionId, token)

        pendingWiFiCredRequests[key] = deferred

        // 记录请求到 Dart 日志
        logToDart("request_wifi_cred|sid=$sessionId|token=$token|vendorId=$vendorId|productId=$productId")

        MatterSDKLogI(TAG, "requestWiFiCred: sid=$sessionId, token=$token, vendorId=$vendorId, productId=$productId")

        // 通知 Dart 提供凭证
        MatterToolPlugin.notifyCommissioningCredentialRequest(
            mapOf(
                "type" to "wifi",
                "sessionId" to sessionId,
                "token" to token,
                "vendorId" to vendorId,
                "productId" to productId
            )
        )

        // 挂起等待回填，60s 超时
        // The entry is removed on any exit, a timeout or a cancel included.
        return try { withTimeout(ConnectConfig.CredRequestTimeoutMs) { deferred.await() } } finally { pendingWiFiCredRequests.remove(key) }
    }

    /**
     * 处理 Dart 传来的 Thread Operational Dataset
     *
     * @param sessionId Matter session ID
     * @param token 请求 token
     * @param base64 Thread Operational Dataset 字符串
     */
    @Suppress("UNUSED")
    fun provideThreadOd(
        sessionId: Long,
        token: Long,
        base64: String?
    ): ProvideThreadOdResult {
        // Only whether data is present is logged, never the dataset itself.
        MatterSDKLogI(TAG, "provideThreadOd: sid=$sessionId, token=$token, hasData=${base64 != null}")

        val key = CredKey(sessionId, token)
        // The entry is removed rather than read, which makes each waiter single-use. A duplicate
        // reply for the same key returns WaiterNotFound.
        val deferred = pendingThreadOdRequests.remove(key)

        if (deferred == null) {
            MatterSDKLogW(TAG, "provideThreadOd: waiter not found (sid=$sessionId, token=$token)")
            return ProvideThreadOdResult.WaiterNotFound
        }

        // Any Throwable from parsing fails the waiter at once instead of leaving the requester
        // suspended until the 60 s timeout. The entry is already removed at this point, so this
        // call is the only chance to resolve it.
        try {
            // A null base64 is passed through. A null result from createThreadCredentials, or a
            // credential without an operational dataset, becomes IllegalArgumentException.
            val threadCreds = ThreadNetworkUtils.createThreadCredentials(base64)
                ?: throw IllegalArgumentException("Invalid Thread OD format")
            val otBytes = threadCreds.getThreadCredentials()?.operationalDataset
                ?: throw IllegalArgumentException("Failed to extract Thread OD from credentials")

            deferred.complete(otBytes)
            MatterSDKLogI(TAG, "provideThreadOd: success (sid=$sessionId, token=$token)")
            return ProvideThreadOdResult.Success
        } catch (e: Throwable) {
            deferred.completeExceptionally(e)
            MatterSDKLogW(TAG, "provideThreadOd: parse failed (sid=$sessionId, token=$token): ${e.message}")
            return ProvideThreadOdResult.ParseFailed(e)
        }
    }

    /**
     * 处理 Dart 传来的 Wi-Fi 凭证
     *
     * @param sessionId Matter session ID
     * @param token 请求 token
     * @param ssid Wi-Fi SSID
     * @param password Wi-Fi 密码
     */
    @Suppress("UNUSED")
    fun provideWiFiCred(
        sessionId: Long,
        token: Long,
        ssid: String?,
        password: String?
    ): ProvideWiFiCredResult {
        // Logs only presence flags so the SSID and password values stay out of the log.
        MatterSDKLogI(TAG, "provideWiFiCred: sid=$sessionId, token=$token, hasSsid=${!ssid.isNullOrBlank()}, hasPwd=${password != null}")

        val key = CredKey(sessionId, token)
        val deferred = pendingWiFiCredRequests.remove(key)

        if (deferred == null) {
            MatterSDKLogW(TAG, "provideWiFiCred: waiter not found (sid=$sessionId, token=$token)")
            return ProvideWiFiCredResult.WaiterNotFound
        }

        // A null or blank SSID is rejected. The password is rejected only when null, so an empty
        // password is accepted.
        if (ssid.isNullOrBlank() || password == null) {
            val error = IllegalArgumentException("Invalid Wi-Fi credentials provided")
            // Fails the requester immediately with the same error that is returned in InvalidCred.
            deferred.completeExceptionally(error)
            MatterSDKLogW(TAG, "provideWiFiCred: invalid cred (sid=$sessionId, token=$token)")
            return ProvideWiFiCredResult.InvalidCred(error)
        }

        deferred.complete(Pair(ssid, password))
        MatterSDKLogI(TAG, "provideWiFiCred: success (sid=$sessionId, token=$token)")
        return ProvideWiFiCredResult.Success
    }

    /**
     * 清理会话相关的所有待处理请求
     *
     * @param sessionId Matter session ID
     */
    fun clearSession(sessionId: Long) {
        MatterSDKLogI(TAG, "clearSession: sid=$sessionId")

        // 取消该会话的所有待处理 Thread OD 等待
        pendingThreadOdRequests.entries.removeIf { entry ->
            if (entry.key.sessionId == sessionId) {
                // Cancelling resumes the suspended requester with this CancellationException.
                // Returning true removes the entry from the underlying map through its entries
                // view.
                entry.value.cancel(CancellationException("Session cleanup (sid=$sessionId)"))
                true
            } else {
                false
            }
        }

        // 取消该会话的所有待处理 Wi-Fi 等待
        pendingWiFiCredRequests.entries.removeIf { entry ->
            if (entry.key.sessionId == sessionId) {
                entry.value.cancel(CancellationException("Session cleanup (sid=$sessionId)"))
                true
            } else {
                false
            }
        }
    }

    /**
     * 清理所有待处理请求
     */
    fun clearAll() {
        MatterSDKLogI(TAG, "clearAll: clearing all pending requests")

        // Cancelling each pending request resumes its requester with CancellationException before
        // the entries are dropped.
        pendingThreadOdRequests.values.forEach { deferred ->
            deferred.cancel(CancellationException("Cleanup all"))
        }
        pendingThreadOdRequests.clear()

        pendingWiFiCredRequests.values.forEach { deferred ->
            deferred.cancel(CancellationException("Cleanup all"))
        }
        pendingWiFiCredRequests.clear()
    }

    /**
     * 处理 Thread OD 提供结果
     */
    sealed class ProvideThreadOdResult {
        object Success : ProvideThreadOdResult()
        object WaiterNotFound : ProvideThreadOdResult()
        /**
         * Holds the same Throwable the waiting requester is resumed with.
         */
        data class ParseFailed(val error: Throwable) : ProvideThreadOdResult()
    }

    /**
     * 处理 Wi-Fi 凭证提供结果
     */
    sealed class ProvideWiFiCredResult {
        object Success : ProvideWiFiCredResult()
        object WaiterNotFound : ProvideWiFiCredResult()
        data class InvalidCred(val error: Throwable) : ProvideWiFiCredResult()
    }
}
