/*
 * Defines the post-join validation module, id 5 under origin SdkMatter, and three operation specs
 * with ids 15, 16 and 17 that refer to it. AllErrorSpecs takes moduleSpec into its modules and
 * Ops.all into its operations, so an operation left out of all is also missing from that
 * catalogue.
 */
package com.drasanex.matter_sdk.errors

import com.drasanex.error_code_core.ModuleSpec
import com.drasanex.error_code_core.OperationSpec
import com.drasanex.error_code_core.YLECCOrigin

object PostJoinValidation {
    val ORIGIN: YLECCOrigin = YLECCOrigin.SdkMatter
    const val LABEL: String = "Post-Join Validation"
    const val KEY: String = "post_join_validation"

    const val ID: Int = 5

    /**
     * Created once when the object first initializes; all three operations share this one
     * instance.
     */
    val moduleSpec: ModuleSpec = object : ModuleSpec {
        override val origin: YLECCOrigin = PostJoinValidation.ORIGIN
        override val moduleId: Int = ID
    }

    object Ops {
        val discover_node: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = PostJoinValidation.moduleSpec
            override val operationId: Int = 15
        }
        val read_basic_info: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = PostJoinValidation.moduleSpec
            override val operationId: Int = 16
        }
        val read_yee_pid: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = PostJoinValidation.moduleSpec
            override val operationId: Int = 17
        }

        /**
         * Order here sets these operations' order within AllErrorSpecs.operations.
         */
        val all: List<OperationSpec> = listOf(
            discover_node,
            read_basic_info,
            read_yee_pid,
        )
    }
}
