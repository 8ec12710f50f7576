package com.drasanex.error_code_core

/** 统一未知语义 */
const val UNKNOWN_ID: Int = 0
