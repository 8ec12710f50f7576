package com.drasanex.matter_sdk.matter.connect.listener

import java.util.concurrent.CancellationException

/**
 * 配网完成控制流异常
 */
internal class CommissioningCompleteException : CancellationException("Commissioning complete")
