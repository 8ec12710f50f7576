/*
 * Reads the network commissioning feature map, vendor ID and product ID from a device still being
 * commissioned and bundles them into a PaseCommissioningInfo. The public read resolves the device
 * pointer once, then awaits three private attribute reads in strict sequence. Each read suspends
 * until its callback class resumes the continuation with the value or with the error. Both
 * clusters are read on endpoint 0.
 */
package com.drasanex.matter_sdk.matter.commissioning.strategies

import android.content.Context

import chip.devicecontroller.ChipClusters

import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterSDKLogI

import kotlinx.coroutines.suspendCancellableCoroutine

object PaseCommissioningInfoReader {
    private const val TAG = "PaseInfoReader"
    private const val ROOT_ENDPOINT_ID = 0

    /**
     * Feature-map bit 0; for a featureMap of 0x2, masking with this gives 0 while masking with
     * FEATURE_THREAD_MASK gives 2.
     */
    const val FEATURE_WIFI_MASK = 0x1L

    const val FEATURE_THREAD_MASK = 0x2L

    suspend fun read(context: Context, nodeId: Long): PaseCommissioningInfo {
        val devicePtr = ChipClient.getDeviceBeingCommissionedPointer(context, nodeId)
        MatterSDKLogI(TAG, "Reading PASE commissioning info. nodeId=$nodeId, devicePtr=$devicePtr")

        // An error from any read propagates out of read at once, so the later reads are not
        // issued.
        val featureMap = readNetworkFeatureMap(devicePtr)
        val vendorId = readVendorId(devicePtr)
        val productId = readProductId(devicePtr)
        val info = PaseCommissioningInfo(
            vendorId = vendorId,
            productId = productId,
            networkFeatureMap = featureMap
        )

        MatterSDKLogI(
            TAG,
            "PASE commissioning info read. nodeId=$nodeId, vendorId=$vendorId, productId=$productId, " +
                "featureMap=$featureMap, supportsWifi=${info.supportsWifi}, " +
                "supportsThread=${info.supportsThread}"
        )
        return info
    }

    private suspend fun readNetworkFeatureMap(devicePtr: Long): Long =
        suspendCancellableCoroutine { cont ->
            ChipClusters.NetworkCommissioningCluster(devicePtr, ROOT_ENDPOINT_ID)
                .readFeatureMapAttribute(NetworkFeatureMapCallback(cont))
        }

    private suspend fun readVendorId(devicePtr: Long): Int =
        suspendCancellableCoroutine { cont ->
            ChipClusters.BasicInformationCluster(devicePtr, ROOT_ENDPOINT_ID)
                .readVendorIDAttribute(VendorIdCallback(cont))
        }

    private suspend fun readProductId(devicePtr: Long): Int =
        suspendCancellableCoroutine { cont ->
            ChipClusters.BasicInformationCluster(devicePtr, ROOT_ENDPOINT_ID)
                .readProductIDAttribute(ProductIdCallback(cont))
        }
}
