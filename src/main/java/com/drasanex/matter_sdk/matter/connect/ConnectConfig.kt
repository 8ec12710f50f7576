/*
 * Holds the commissioning connection limits: the per-operation timeout, the default Matter port,
 * and BLE connect retry settings, where the delay starts at the initial value and is capped by the
 * maximum.
 */
package com.drasanex.matter_sdk.matter.connect

internal object ConnectConfig {

    /** 配网阶段单次操作超时上限（ms） */
    internal const val CredRequestTimeoutMs = 60_000L

    /** Matter 标准设备监听端口 */
    internal const val DefaultMatterPort = 5540

    /** BLE 连接最大重试次数 */
    internal const val BleConnectMaxRetries = 3

    /** BLE 连接首次等待延迟（ms） */
    internal const val BleConnectRetryInitialDelayMs = 500L

    /** BLE 连接重试延迟（ms） */
    @Deprecated("使用 BleConnectRetryInitialDelayMs + 指数退避替代")
    const val BleConnectRetryDelayMs = 400L

    /** BLE 连接重试最大延迟（ms），指数退避上限 */
    internal const val BleConnectRetryMaxDelayMs = 5_000L
}
