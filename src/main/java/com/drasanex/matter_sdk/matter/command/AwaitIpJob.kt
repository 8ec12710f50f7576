/*
 * Suspends until the IP deferred finishes, rethrowing its failure or cancellation.
 */
package com.drasanex.matter_sdk.matter.command

import com.drasanex.matter_sdk.matter.CHIPDeviceInfo
import kotlinx.coroutines.Deferred

internal suspend fun awaitIpJob(ipJob: Deferred<CHIPDeviceInfo>): CHIPDeviceInfo = ipJob.await()
