package com.drasanex.matter_sdk.matter.bluetooth

/** BLE 扫描取消原因。 */
internal enum class BleScanCancelReason {
    /** 当前扫描被新扫描抢占。 */
    PREEMPTED,

    /** 调用方显式停止扫描。 */
    EXPLICIT_STOP,

    /** 调用方取消了扫描。 */
    CALLER_CANCELLED,
}
