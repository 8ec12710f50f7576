/*
 * Wraps a composed error key with its operation and reason; kind, code and rawToken each branch on
 * the sealed reason subtype, and toString yields only the key.
 */
package com.drasanex.error_code_core

import kotlin.jvm.JvmStatic

data class YLECCError(
    val errorKey: String,
    val opRef: OperationSpec?,
    val reason: YLECCReason
) {
    fun kind(): YLECCKind = when (reason) {
        is YLECCCommonReason -> YLECCKind.KNOWN
        is YLECCBusinessReason -> YLECCKind.BUSINESS
        is YLECCRawReason -> YLECCKind.RAW
    }

    // Common/Business 原因码；Raw 原因返回 0（表示“未知”）
    fun code(): Int = when (reason) {
        is YLECCCommonReason -> reason.code
        is YLECCBusinessReason -> reason.code
        is YLECCRawReason -> UNKNOWN_ID
    }

    // Raw 原始错误向量/标识；其他错误原因返回空字符串（保持不可空）。
    fun rawToken(): String = when (reason) {
        is YLECCRawReason -> reason.rawToken
        else -> ""
    }

    override fun toString(): String = errorKey

    companion object {
        @JvmStatic
        fun make(location: YLECCLocation, op: OperationSpec, reason: YLECCReason): YLECCError {
            // The key is composed before the instance exists, so in make errorKey and reason
            // always come from the same arguments.
            val key = YLECCCodec.composeErrorKey(location, op, reason)
            return YLECCError(errorKey = key, opRef = op, reason = reason)
        }
    }
}
