package com.drasanex.matter_sdk.matter.commissioning.strategies

import android.content.Context
import chip.devicecontroller.ChipDeviceController

/**
 * 配网流程策略接口
 */
interface CommissioningStrategy {
    /**
     * 执行配网流程
     * @param sessionId 流程标识ID
     * @return 配网结果
     */
    suspend fun execute(
        context: Context,
        controller: ChipDeviceController,
        params: CommissioningParams,
        sessionId: Long
    ): CommissionResult
}
