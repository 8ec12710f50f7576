/*
 * Defines the security module, id 3 under origin SdkMatter, and three operation specs with ids 8,
 * 9 and 10 that refer to it. AllErrorSpecs lists this module third, after pairing prelude, and
 * appends these operations in that position.
 */
package com.drasanex.matter_sdk.errors

import com.drasanex.error_code_core.ModuleSpec
import com.drasanex.error_code_core.OperationSpec
import com.drasanex.error_code_core.YLECCOrigin

object Security {
    val ORIGIN: YLECCOrigin = YLECCOrigin.SdkMatter
    const val LABEL: String = "Security & Device Proofing"
    const val KEY: String = "security"

    const val ID: Int = 3

    /**
     * Created once at object initialization; each operation's module is this same instance.
     */
    val moduleSpec: ModuleSpec = object : ModuleSpec {
        override val origin: YLECCOrigin = Security.ORIGIN
        override val moduleId: Int = ID
    }

    object Ops {
        val attestation_verify: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = Security.moduleSpec
            override val operationId: Int = 8
        }
        val csr_request: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = Security.moduleSpec
            override val operationId: Int = 9
        }
        val case_establish: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = Security.moduleSpec
            override val operationId: Int = 10
        }

        /**
         * Keeps ids 8 to 10 in ascending order, matching declaration order.
         */
        val all: List<OperationSpec> = listOf(
            attestation_verify,
            csr_request,
            case_establish,
        )
    }
}
