/*
 * Defines the pairing-prelude module, id 2 under origin SdkMatter, with four operation specs that
 * refer to it. AllErrorSpecs adds moduleSpec to its modules and Ops.all to its operations, so this
 * object feeds both catalogues. Operation ids here are not contiguous: three run from 5 to 7 and
 * one jumps to 22.
 */
package com.drasanex.matter_sdk.errors

import com.drasanex.error_code_core.ModuleSpec
import com.drasanex.error_code_core.OperationSpec
import com.drasanex.error_code_core.YLECCOrigin

object PairingPrelude {
    val ORIGIN: YLECCOrigin = YLECCOrigin.SdkMatter
    const val LABEL: String = "Pairing Prelude"
    const val KEY: String = "pairing_prelude"

    const val ID: Int = 2

    /**
     * Created once at initialization; all four operations hold this same instance as their module.
     */
    val moduleSpec: ModuleSpec = object : ModuleSpec {
        override val origin: YLECCOrigin = PairingPrelude.ORIGIN
        override val moduleId: Int = ID
    }

    object Ops {
        val open_pase: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = PairingPrelude.moduleSpec
            override val operationId: Int = 5
        }
        val send_network_credentials: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = PairingPrelude.moduleSpec
            override val operationId: Int = 6
        }
        val provision_thread: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = PairingPrelude.moduleSpec
            override val operationId: Int = 7
        }
        /**
         * Id 22 breaks the 5 to 7 run and is higher than every operation id in the other shown
         * modules.
         */
        val pase_establish: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = PairingPrelude.moduleSpec
            override val operationId: Int = 22
        }

        /**
         * Keeps declaration order, so pase_establish comes last even though its id is the highest.
         */
        val all: List<OperationSpec> = listOf(
            open_pase,
            send_network_credentials,
            provision_thread,
            pase_establish,
        )
    }
}
