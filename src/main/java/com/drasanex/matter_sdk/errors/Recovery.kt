/*
 * Defines the recovery module, id 6 under origin SdkMatter, and three operation specs with ids 19,
 * 20 and 21 that refer to it. AllErrorSpecs lists this module last, so these operations end its
 * flattened list.
 */
package com.drasanex.matter_sdk.errors

import com.drasanex.error_code_core.ModuleSpec
import com.drasanex.error_code_core.OperationSpec
import com.drasanex.error_code_core.YLECCOrigin

object Recovery {
    val ORIGIN: YLECCOrigin = YLECCOrigin.SdkMatter
    const val LABEL: String = "Recovery & Cleanup"
    const val KEY: String = "recovery"

    /**
     * All the shown modules share the SdkMatter origin, so this id, distinct from 2 to 5 in the
     * siblings, is what separates this module from them.
     */
    const val ID: Int = 6

    val moduleSpec: ModuleSpec = object : ModuleSpec {
        override val origin: YLECCOrigin = Recovery.ORIGIN
        override val moduleId: Int = ID
    }

    object Ops {
        val retry_backoff: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = Recovery.moduleSpec
            override val operationId: Int = 19
        }
        val cleanup: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = Recovery.moduleSpec
            override val operationId: Int = 20
        }
        val rollback: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = Recovery.moduleSpec
            override val operationId: Int = 21
        }

        /**
         * Adding an operation above without listing it here keeps it out of
         * AllErrorSpecs.operations.
         */
        val all: List<OperationSpec> = listOf(
            retry_backoff,
            cleanup,
            rollback,
        )
    }
}
