/*
 * Routes every commissioning state update through one place. Each report call checks the state
 * name and works out the numeric code, either from the optional structured error or, in the
 * deprecated overload, from an explicit argument. It then logs the update, builds a
 * CommissioningStateEntity carrying the error snapshot, remembers that entity if the code is
 * non-zero, and passes it to MatterToolPlugin.updateCommissionState. A volatile field holds the
 * last non-zero entity, and lastErrorState reads it without locking.
 */
package com.drasanex.matter_sdk.matter.connect.state

import com.drasanex.error_code_core.YLECCError
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterToolPlugin
import com.drasanex.matter_sdk.matter.errors.toSnapshot
import com.drasanex.matter_sdk.utils.FormatUtils

/**
 * StateReporter — 统一状态报告入口。
 *
 * 集中管理配网流程中的状态上报，防止散落调用导致状态遗漏或错误。
 * CommissioningController 的状态输出必须经过此类，不得直接调用 MatterToolPlugin。
 *
 * 设计原则：
 * - 任何消费者可通过 lastErrorState() 获取最近一次错误
 * - 每条状态更新携带 sessionId、Module 错误码、可选错误摘要
 * - 禁止各 service 直接调用 MatterToolPlugin.updateCommissionState
 */
internal object StateReporter {

    private const val TAG = "StateReporter"

    /**
     * Volatile so a report made on one thread is visible to lastErrorState callers on another;
     * only non-zero codes overwrite it, so a later success does not clear it.
     */
    @Volatile
    private var lastError: CommissioningStateEntity? = null

    /** 获取最近一次错误状态（错误码 != 0 的状态更新）。
     *  任何消费者均可查询。 */
    fun lastErrorState(): CommissioningStateEntity? = lastError

    /**
     * 上报状态更新。
     *
     * @param state 状态名称（如 "connect_success"、"connect_failed"）
     * @param sessionId 当前 session ID（0 表示尚未创建 session）
     * @param ylError 可选的结构化错误类型；null 表示使用占位码 0
     * @param errorMessage 可选的错误摘要文本
     * @param discoveredIps 可选的发现 IP 列表（role: discoverer 时填充）
     */
    fun report(
        state: String,
        sessionId: Long,
        ylError: YLECCError? = null,
        errorMessage: String? = null,
        discoveredIps: List<String>? = null
    ) {
        // An empty state name throws IllegalArgumentException before anything is logged or
        // published.
        require(state.isNotEmpty()) {
            "StateReporter.report called with empty state"
        }
        // With no ylError the code is 0, so such reports never update lastError.
        val code = ylError?.code() ?: 0
        // Empty messages become null, so "" and null publish the same entity.
        val msg = if (errorMessage.isNullOrEmpty()) null else errorMessage
        val hexCode = FormatUtils.formatHex(code)
        MatterSDKLogI(
            TAG,
            "状态更新: %s, code=%d (%s), sid=%d, errorKey=%s",
            state, code, hexCode, sessionId, ylError?.errorKey
        )

        // Positional arguments: code fills legacyErrorCode, and the snapshot is null whenever
        // ylError is null.
        val entity = CommissioningStateEntity(
            state, code, sessionId, ylError?.toSnapshot(), msg, discoveredIps
        )

        // 追踪最近错误状态
        if (code != 0) {
            lastError = entity
        }

        // Runs after lastError is set, so a consumer reacting to this update already sees it
        // through lastErrorState.
        MatterToolPlugin.updateCommissionState(entity)
    }

    /**
     * 兼容遗留调用：允许上游明确传入部分链路的占位码。
     */
    @Deprecated(
        message = "Use report(state, sessionId, ylError, errorMessage) instead; explicit legacy code is scheduled for removal soon.",
        replaceWith = ReplaceWith("report(state = state, sessionId = sessionId, ylError = ylError, errorMessage = errorMessage)")
    )
    /**
     * Here code is used as given and not derived from ylError; for example, code 5 with a null
     * ylError still records lastError with a null snapshot, and discoveredIps is always null.
     */
    fun report(
        state: String,
        code: Int,
        sessionId: Long,
        ylError: YLECCError? = null,
        errorMessage: String? = null
    ) {
        require(state.isNotEmpty()) {
            "StateReporter.report called with empty state"
        }
        val msg = if (errorMessage.isNullOrEmpty()) null else errorMessage
        val hexCode = FormatUtils.formatHex(code)
        MatterSDKLogI(
            TAG,
            "状态更新: %s, code=%d (%s), sid=%d, errorKey=%s",
            state, code, hexCode, sessionId, ylError?.errorKey
        )

        val entity = CommissioningStateEntity(
            state, code, sessionId, ylError?.toSnapshot(), msg, null
        )

        if (code != 0) {
            lastError = entity
        }

        MatterToolPlugin.updateCommissionState(entity)
    }
}
