package com.drasanex.matter_sdk.matter.connect.listener

import com.drasanex.error_code_core.YLECCError

/** 解析结果：统一的 SDK 错误 + 日志说明 */
internal data class CommissioningStageFailureResolution(
    val ylError: YLECCError,
    /** 含 stage、错误码、hex、mDNS 摘要 */
    val message: String,
)
