/*
 * Describes the commissioning module of the Matter SDK error scheme: one module spec with origin
 * SdkMatter and id 4, and four operation specs that point back to it. Its operation ids, 11 to 14,
 * do not restart at 1 per module; no two operations across the shown modules share an id.
 */
package com.drasanex.matter_sdk.errors

import com.drasanex.error_code_core.ModuleSpec
import com.drasanex.error_code_core.OperationSpec
import com.drasanex.error_code_core.YLECCOrigin

object Commissioning {
    val ORIGIN: YLECCOrigin = YLECCOrigin.SdkMatter
    const val LABEL: String = "Commissioning Orchestration"
    const val KEY: String = "commissioning"

    const val ID: Int = 4

    /**
     * Built once when the object initializes, so every operation below refers to this same module
     * instance.
     */
    val moduleSpec: ModuleSpec = object : ModuleSpec {
        override val origin: YLECCOrigin = Commissioning.ORIGIN
        override val moduleId: Int = ID
    }

    object Ops {
        val commission_start: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = Commissioning.moduleSpec
            override val operationId: Int = 11
        }
        val send_noc: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = Commissioning.moduleSpec
            override val operationId: Int = 12
        }
        val fabric_config: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = Commissioning.moduleSpec
            override val operationId: Int = 13
        }
        val commission_complete: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = Commissioning.moduleSpec
            override val operationId: Int = 14
        }

        /**
         * Must be updated by hand when an operation is added, because AllErrorSpecs builds its
         * operations catalogue only from this list.
         */
        val all: List<OperationSpec> = listOf(
            commission_start,
            send_noc,
            fabric_config,
            commission_complete,
        )
    }
}
