/*
 * Holds four string error codes in a companion object so callers read them without an instance;
 * three look numeric and one is a word.
 */
package com.drasanex.matter_sdk.const_

class FlutterErrorCode {
    companion object {
        // 通用错误
        const val COMMON_ERROR_CODE = "-1"

        // 配对请求设备API错误
        const val PAIR_DEVICE_API_ERROR_CODE = "-2"

        // 配对地址操作错误
        const val PAIR_DEVICE_ADDRESS_API_ERROR_CODE = "-3"

        // 无内存
        const val NO_MEMORY = "noMemory"
    }
}
