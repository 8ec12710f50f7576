package com.drasanex.matter_sdk.matter.bluetooth

/**
 * BLE 扫描失败，附带错误码。
 *
 * 该异常用于与“调用方取消扫描”等非错误分支语义区分开。
 */
internal class BleScanFailedException(
    val code: Int,
    cause: Throwable? = null,
) : RuntimeException("Scan failed: $code", cause)
