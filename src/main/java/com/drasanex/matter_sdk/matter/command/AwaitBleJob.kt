/*
 * Suspends until the BLE deferred finishes, rethrowing its failure or cancellation.
 */
package com.drasanex.matter_sdk.matter.command

import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import kotlinx.coroutines.Deferred

internal suspend fun awaitBleJob(bleJob: Deferred<CHIPDeviceInfo>): CHIPDeviceInfo = bleJob.await()
