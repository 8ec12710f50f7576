/*
 * Keeps the requested attribute paths and one shared report callback for each Matter node id, so
 * that a subscription can be rebuilt later. getReportCallback merges the requested paths into the
 * cache and returns the device's callback, creating it on first use. That callback forwards every
 * reported attribute value to the Dart side over the subscribe channel. When the callback's
 * onError fires, the device id is added to the failed list. checkDeviceNeedResubscribe later
 * resubscribes each failed device with its cached paths and callback, then removes the device from
 * the list. The two maps are plain mutable maps with no locking, while the failed list is
 * copy-on-write.
 */
package com.drasanex.matter_sdk.matter.command.subscribe

import android.content.Context
import chip.devicecontroller.ReportCallback
import chip.devicecontroller.ResubscriptionAttemptCallback
import chip.devicecontroller.SubscriptionEstablishedCallback
import chip.devicecontroller.model.ChipAttributePath
import chip.devicecontroller.model.ChipEventPath
import chip.devicecontroller.model.NodeState
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterConstants
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterToolPlugin
import com.drasanex.matter_sdk.utils.JsonUtils
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch

object MatterSubscribeCache {

    private const val TAG = "MatterToolPlugin"

    /**
     * Maps a node id to every attribute path requested for it. This object only adds paths, so a
     * resubscribe covers the union of all earlier requests.
     */
    private val attributeCache = mutableMapOf<Long, MutableList<ChipAttributePath>>()
    /**
     * Maps a node id to the single report callback that is reused for its subscriptions and for
     * resubscribing.
     */
    private val reportCallbackCache = mutableMapOf<Long, ReportCallback>()
    // Report callbacks add to it from other threads, so its iterator works on a snapshot.
    private val onErrorDeviceIds = CopyOnWriteArrayList<Long>()

    /**
     * Builds a callback that only logs each resubscribe attempt, with the node id in hex (255 logs
     * as ff), the termination cause and the delay before the next try.
     */
    fun reSubscriptionAttemptCallback(deviceId: Long): ResubscriptionAttemptCallback {
        return ResubscriptionAttemptCallback { terminationCause, nextResubscribeIntervalMsec ->
            MatterSDKLogI(
                TAG,
                "Matter Subscription re subscriptionAttempt, deviceId: ${deviceId.toString(16)}, terminationCause:$terminationCause, nextResubscribeIntervalMsec:$nextResubscribeIntervalMsec"
            )
        }
    }

    /**
     * Builds a callback that only logs once the subscription is established.
     */
    fun subscriptionEstablishedCallback(deviceId: Long): SubscriptionEstablishedCallback {
        return SubscriptionEstablishedCallback {
            MatterSDKLogI(
                TAG,
                "Matter Subscription to device established, deviceId: ${deviceId.toString(16)}"
            )
        }
    }

    /**
     * For each failed device that has both cached paths and a cached callback, reconnects and
     * subscribes to exactly those paths. The call uses no event paths, a minimum interval of 1 and
     * a maximum of 60, keepSubscriptions true, no fabric filtering and the default timeout.
     */
    suspend fun checkDeviceNeedResubscribe(context: Context) {
        // The iterator works on a snapshot, so remove() below can run mid-loop without
        // ConcurrentModificationException. Ids added meanwhile are handled on the next call.
        val iterator = onErrorDeviceIds.iterator()
        MatterSDKLogI(TAG, "checkDeviceNeedResubscribe: $onErrorDeviceIds")
        while (iterator.hasNext()) {
            val deviceId = iterator.next()
            val chipAttributePaths = attributeCache[deviceId]
            val reportCallback = reportCallbackCache[deviceId]
            MatterSDKLogD(
                TAG,
                "reSubscribe chipAttributePaths: $chipAttributePaths, reportCallback: $reportCallback"
            )

            // Devices missing either paths or a callback stay in the failed list, and each later
            // call skips them again.
            if (chipAttributePaths != null && reportCallback != null) {
                val deviceController = ChipClient.getDeviceController(context)
                // The value that withConnectedDevice passes to this block is used as the device
                // argument of subscribeToPath.
                ChipClient.withConnectedDevice(context, deviceId) {
                    val subscriptionEstablishedCallback = subscriptionEstablishedCallback(deviceId)
                    val reSubscriptionAttemptCallback = reSubscriptionAttemptCallback(deviceId)
                    deviceController.subscribeToPath(
                        subscriptionEstablishedCallback,
                        reSubscriptionAttemptCallback,
                        reportCallback,
                        it,
                        chipAttributePaths, emptyList(), 1, 60, true, false, MatterConstants.DEFAULT_TIME_OUT
                    )
                }
                // The id is dropped as soon as the subscribe call returns. A later onError adds it
                // back.
                onErrorDeviceIds.remove(deviceId)
            }
        }
    }

    /**
     * Returns the live map typed as read-only, so callers see later additions.
     */
    fun getAttributeCache(): Map<Long, List<ChipAttributePath>> {
        return attributeCache
    }

    /**
     * Adds each path not already cached for the device, then returns the cached callback or
     * creates and stores one. For example, a cached list of [A] with a request of [A, B] leaves
     * [A, B].
     */
    fun getReportCallback(
        deviceId: Long,
        attributePathList: List<ChipAttributePath>
    ): ReportCallback {
        val chipAttributePaths = attributeCache.getOrPut(deviceId) {
            mutableListOf()
        }
        for (attributePath in attributePathList) {
            if (!chipAttributePaths.contains(attributePath)) {
                chipAttributePaths.add(attributePath)
            }
        }
        var reportCallback = reportCallbackCache[deviceId]
        if (reportCallback == null) {
            // The new callback captures this call's attributePathList, which it uses only in its
            // null-report log message.
            reportCallback = getSubscribeReportCallback(deviceId, attributePathList)
            if (!reportCallbackCache.containsKey(deviceId)) {
                reportCallbackCache[deviceId] = reportCallback
            }
        }
        return reportCallback
    }

    fun isDeviceSubscribeFailed(deviceId: Long): Boolean {
        return onErrorDeviceIds.contains(deviceId)
    }

    /**
     * Adds the id only if it is absent, so repeated errors for one device do not duplicate it.
     */
    fun markDeviceSubscribeFailed(deviceId: Long) {
        if (!onErrorDeviceIds.contains(deviceId)) {
            onErrorDeviceIds.add(deviceId)
        }
    }


    private fun getSubscribeReportCallback(
        deviceId: Long,
        attributePathList: List<ChipAttributePath>
    ): ReportCallback {
        return object : ReportCallback {
            override fun onError(
                attributePath: ChipAttributePath?,
                eventPath: ChipEventPath?,
                e: java.lang.Exception
            ) {
                e.printStackTrace()
                MatterSDKLogE(
                    TAG,
                    "subscribeToPath onError ChipAttributePath: $attributePath, ChipEventPath: $eventPath"
                )
                // This mark is what checkDeviceNeedResubscribe later acts on.
                markDeviceSubscribeFailed(deviceId)
                MatterToolPlugin.logToDart("subscribeToPath onError ${e.toString()} , DeviceId: ${deviceId.toString(16)} attributePath: $attributePath")
            }

            override fun onReport(nodeState: NodeState?) {

                MatterSDKLogI(
                    TAG,
                    "DeviceId: ${deviceId.toString(16)} subscribeToPath onReport: $nodeState"
                )
                // launch returns at once, so the callback does not wait for the flattening and the
                // channel calls.
                val scope = MatterToolPlugin.getScope()
                scope.launch {
                    // A null report is only logged to Dart, and nothing is sent to the channel.
                    if (nodeState == null) {
                        MatterToolPlugin.logToDart("subscribeToPath error: nodeState is null. DeviceId: ${deviceId.toString(16)}  attributePath: $attributePathList")
                        return@launch
                    }
                    MatterSDKLogI(TAG, "subscribeToPath onReport: $nodeState")
                    val endpointStates = nodeState.endpointStates
                    // Walks endpoint, then cluster, then attribute, sending one channel message
                    // per attribute value.
                    for ((endpointId, endpointState) in endpointStates) {
                        val clusterStates = endpointState.clusterStates
                        for ((clusterId, clusterState) in clusterStates) {
                            val attributeStates = clusterState.attributeStates
                            for ((attributeId, attributeState) in attributeStates) {
                                val jsonObject =
                                    JsonUtils.parseJsonWithBigIntAsString(attributeState.json.toString())
                                MatterToolPlugin.logToDart(" subscribeToPath: onReport deviceId: ${deviceId.toString(16)}, endpointId: $endpointId, clusterId: $clusterId, attributeId: $attributeId, value: $jsonObject")

                                // If the subscribe channel is absent, the value is not sent. The
                                // message carries the ids plus the parsed value under the method
                                // name attributes.
                                MatterToolPlugin.getSubscribeChannel()?.invokeMethod(
                                    "attributes",
                                    mapOf(
                                        "deviceId" to deviceId,
                                        "endpointId" to endpointId,
                                        "clusterId" to clusterId,
                                        "attributeId" to attributeId,
                                        "value" to jsonObject
                                    )
                                )
                            }
                        }
                    }
                }
            }

            /**
             * Only logs; it clears neither the failed mark nor the caches.
             */
            override fun onDone() {
                MatterSDKLogI(
                    TAG,
                    "DeviceId: ${deviceId.toString(16)} subscribeToPath onDone"
                )
            }

        }
    }
}
