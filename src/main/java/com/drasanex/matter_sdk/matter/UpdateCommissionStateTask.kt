/*
 * Converts a commissioning state to a map and emits it on the event sink; when there is no sink,
 * the state is dropped.
 */
package com.drasanex.matter_sdk.matter

import com.drasanex.matter_sdk.matter.connect.state.CommissioningStateEntity
import com.drasanex.matter_sdk.utils.gson.GsonTools
import io.flutter.plugin.common.EventChannel

internal fun updateCommissionStateTask(
    sink: EventChannel.EventSink?,
    state: CommissioningStateEntity,
) {
    sink?.success(GsonTools.translateObjectToMap(state))
}
