/*
 * Extensions on OperationSpec that bind it to a location or build a YLECCError after checks; every
 * error overload funnels into the reason-typed one.
 */
package com.drasanex.error_code_core

/** 将操作绑定到指定位置 */
fun OperationSpec.at(location: YLECCLocation): OpAt = OpAt(this, location)

/**
 * 校验位置、来源与 ID 后构造错误：
 * op.error(location, reason)
 */
fun OperationSpec.error(location: YLECCLocation, reason: YLECCReason): YLECCError {
    // Each require throws IllegalArgumentException, e.g. moduleId 0 fails here before any key is
    // composed.
    require(location != YLECCLocation.Unknown) { "location must not be Unknown(0)" }
    require(module.origin != YLECCOrigin.Unknown) { "origin must not be Unknown(0)" }
    require(module.moduleId > 0 && operationId > 0) { "moduleId/operationId must be > 0" }

    return YLECCError(
        errorKey = YLECCCodec.composeErrorKey(location, this, reason),
        opRef = this,
        reason = reason
    )
}

/** 便捷重载：只给 token 时自动构造 Raw */
fun OperationSpec.errorRaw(location: YLECCLocation, raw: String): YLECCError =
    error(location, YLECCRawReason(raw))

/** 便捷重载：Common/Business 直传 */
fun OperationSpec.error(location: YLECCLocation, common: YLECCCommonReason): YLECCError =
    error(location, common as YLECCReason)

/**
 * The upcast picks the YLECCReason overload; without it this call would resolve back to itself.
 */
fun OperationSpec.error(location: YLECCLocation, business: YLECCBusinessReason): YLECCError =
    error(location, business as YLECCReason)
