package com.drasanex.error_code_core

/**
 * Because the interface is sealed, the when expressions in YLECCError are exhaustive without an
 * else branch.
 */
sealed interface YLECCReason {
    val code: Int
    val rawToken: String // non-null; "无"用 "" 表示
}
