/*
 * Turns a Throwable into a YLECCError for an OperationSpec. buildYlError first calls
 * extractErrorCode, which walks the cause chain and returns the first code it finds: a Chip
 * exception's errorCode, an "Error 0x…" hex match, or a trailing colon integer in the message. A
 * found code is masked to 32 bits and emitted as a raw decimal string. Otherwise the top-level
 * exception type picks a common reason, falling back to the caller's default. Any location other
 * than Device is reported as Client.
 */
package com.drasanex.matter_sdk.matter.utils

import chip.devicecontroller.ChipClusterException
import chip.devicecontroller.ChipDeviceControllerException

import com.drasanex.error_code_core.OperationSpec
import com.drasanex.error_code_core.YLECCCommonReason
import com.drasanex.error_code_core.YLECCError
import com.drasanex.error_code_core.YLECCLocation
import com.drasanex.error_code_core.at

import java.net.SocketTimeoutException

import kotlinx.coroutines.TimeoutCancellationException

object ChipErrorUtils {

    // --- Matchers for strings/logs ----------------------------------------------------------

    private val HEX_ERROR_PATTERN =
        Regex("""\b(?:OS\s+)?Error\s+0x([0-9A-Fa-f]{1,8})\b""")

    /**
     * Matches a signed integer after the last colon at the very end of a message, so "failed: -3"
     * yields -3.
     */
    private val TRAILING_INT_PATTERN =
        Regex(""":\s*(-?\d+)\s*$""")

    // --- Emitters ---------------------------------------------------------------------------

    private fun emitRaw(location: YLECCLocation, spec: OperationSpec, raw: Long): YLECCError {
        // The value is masked to its low 32 bits, so 0xFFFFFFFD becomes Int -3 and is emitted as
        // the string "-3".
        val int32 = toRawInt(raw)
        return when (location) {
            YLECCLocation.Device -> spec.at(YLECCLocation.Device).raw(int32.toString())
            else -> spec.at(YLECCLocation.Client).raw(int32.toString())
        }
    }

    // --- Extractors -------------------------------------------------------------------------

    private fun extractHexFromErrorStr(msg: String?): Long? {
        if (msg.isNullOrEmpty()) return null
        val m = HEX_ERROR_PATTERN.find(msg) ?: return null
        val hex = m.groupValues.getOrNull(1) ?: return null
        return hex.toLongOrNull(16)
    }

    private fun extractTrailingInt(msg: String?): Long? {
        if (msg.isNullOrEmpty()) return null
        val m = TRAILING_INT_PATTERN.find(msg) ?: return null
        val num = m.groupValues.getOrNull(1) ?: return null
        return num.toLongOrNull() // 可负数
    }

    @Suppress("SameParameterValue")
    private fun toRawInt(code: Long): Int {
        // 允许传入负数或 0xFFFF_xxxx，都分析到低 32 位
        return (code and 0xFFFF_FFFFL).toInt()
    }

    // --- 核心 API ----------------------------------------------------------------------------

    /** 提取任意层 cause 中的错误码（原样返回，含 Int 语义的负数） */
    fun extractErrorCode(throwable: Throwable?): Long? {
        var t = throwable
        // For each throwable, a Chip exception type wins over message parsing. Within one message,
        // a hex match wins over a trailing integer. Only then does the loop move on to the cause.
        while (t != null) {
            when (t) {
                is ChipDeviceControllerException -> return t.errorCode
                is ChipClusterException -> return t.errorCode
            }
            extractHexFromErrorStr(t.message)?.let { return it }
            extractTrailingInt(t.message)?.let { return it }
            t = t.cause
        }
        return null
    }

    /**
     * 构建对外错误：
     * - 可提取到错误码（Matter/Chip 异常或错误信息）→ raw（Int 语义，十进制字符串）
     * - 其他异常 → known（按异常类型映射公共错误原因）
     */
    fun buildYlError(
        op: OperationSpec,
        location: YLECCLocation,
        throwable: Throwable?,
        defaultCommonReason: YLECCCommonReason = YLECCCommonReason.ConnectRefused,
    ): YLECCError {
        // Whenever any cause yields a code, the raw path is taken, so the type mapping below only
        // sees chains with no extractable code.
        extractErrorCode(throwable)?.let { raw ->
            // 顶层 YLECCError 用 Int 语义，直接展示十进制
            return emitRaw(location, op, raw)
        }

        // Only the top-level throwable's type is checked here, not its causes. A null throwable
        // gets defaultCommonReason.
        val mapped: YLECCCommonReason =
            when (throwable) {
                is TimeoutCancellationException -> YLECCCommonReason.Timeout
                is SocketTimeoutException -> YLECCCommonReason.Timeout
                is IllegalArgumentException -> YLECCCommonReason.ParseError
                else -> defaultCommonReason
            }

        return when (location) {
            YLECCLocation.Device -> op.at(YLECCLocation.Device).known(mapped)
            else -> op.at(YLECCLocation.Client).known(mapped)
        }
    }
}
