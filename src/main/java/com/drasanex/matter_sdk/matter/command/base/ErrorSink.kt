/*
 * Functional callback that reports one error with its step, message, details and error code.
 */
package com.drasanex.matter_sdk.matter.command.base

import com.drasanex.error_code_core.YLECCError

/** 统一的错误上报接口。*/
fun interface ErrorSink {
  fun emit(step: String, message: String, details: Any?, ylError: YLECCError)
}
