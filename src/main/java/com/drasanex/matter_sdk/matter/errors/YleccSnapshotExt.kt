/*
 * Projects a YLECCError onto a CommissioningErrorSnapshot without I/O, taking the ids from its
 * opRef, the location from its error key, and the reason kind and code from the reason's type.
 */
package com.drasanex.matter_sdk.matter.errors

import com.drasanex.error_code_core.YLECCBusinessReason
import com.drasanex.error_code_core.YLECCCommonReason
import com.drasanex.error_code_core.YLECCError
import com.drasanex.error_code_core.YLECCLocation
import com.drasanex.matter_sdk.matter.connect.state.CommissioningErrorSnapshot

/**
 * YLECCError -> CommissioningErrorSnapshot（纯投影）
 *
 * 注意：本函数不执行任何 I/O（不写文件、不打日志）。
 */
internal fun YLECCError.toSnapshot(message: String? = null): CommissioningErrorSnapshot? {
    // Errors with no opRef cannot be placed and yield no snapshot.
    val opRef = this.opRef ?: return null
    val parts = try {
        errorKey.split('-')
    } catch (e: Exception) {
        emptyList()
    }
    val moduleId = opRef.module.moduleId
    val originId = opRef.module.origin.code
    val op = opRef.operationId
    // The location is the second dash-separated key segment, e.g. key "a-7-b" gives 7; a missing
    // or non-numeric segment gives Unknown.
    val loc = parts.getOrNull(1)?.toIntOrNull() ?: YLECCLocation.Unknown.value
    val reasonKind = when (reason) {
        is YLECCCommonReason -> "common"
        is YLECCBusinessReason -> "business"
        else -> "raw"
    }
    // Raw reasons carry no code, so reasonCode stays null for them.
    val reasonCode = when (val r = reason) {
        is YLECCCommonReason -> r.code
        is YLECCBusinessReason -> r.code
        else -> null
    }
    return CommissioningErrorSnapshot(
        key = errorKey,
        originId = originId,
        moduleId = moduleId,
        operationId = op,
        location = loc,
        reasonKind = reasonKind,
        reasonCode = reasonCode,
        message = message,
    )
}
