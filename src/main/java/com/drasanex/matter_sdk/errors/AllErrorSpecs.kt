/*
 * Gathers the Matter SDK error catalogue into one object: every known commissioning reason, the
 * six module specs, and all of their operation specs in a single list.
 */
package com.drasanex.matter_sdk.errors

import com.drasanex.error_code_core.ModuleSpec
import com.drasanex.error_code_core.OperationSpec
import com.drasanex.error_code_core.YLECCBusinessReason

object AllErrorSpecs {

    /**
     * The spread turns the enum array into a list in declaration order, not in code order.
     */
    val knownReasons: List<YLECCBusinessReason> = listOf(*MatterCommissioningKnownReason.values())

    val modules: List<ModuleSpec> = listOf(
        Transport.moduleSpec,
        PairingPrelude.moduleSpec,
        Security.moduleSpec,
        Commissioning.moduleSpec,
        PostJoinValidation.moduleSpec,
        Recovery.moduleSpec,
    )

    /**
     * Each module's Ops.all is its own list, so flatten joins them in the module order listed here
     * and keeps each module's internal order.
     */
    val operations: List<OperationSpec> = listOf(
        Transport.Ops.all,
        PairingPrelude.Ops.all,
        Security.Ops.all,
        Commissioning.Ops.all,
        PostJoinValidation.Ops.all,
        Recovery.Ops.all,
    ).flatten()
}
