/*
 * Gives the transport module its error-code identity: a fixed module id and origin wrapped in one
 * ModuleSpec, plus one OperationSpec per operation. Each operation points back to that shared spec
 * and adds its own operation id.
 */
package com.drasanex.matter_sdk.errors

import com.drasanex.error_code_core.ModuleSpec
import com.drasanex.error_code_core.OperationSpec
import com.drasanex.error_code_core.YLECCOrigin

/**
 * Transport & Discovery (module 1, origin SDK-Matter).
 *
 * ops:
 * - scan
 * - ble_connect
 * - ble_disconnect
 * - network_env_check
 */
public object Transport {
    public const val ID: Int = 1
    public const val KEY: String = "transport"
    public const val LABEL: String = "Transport & Discovery"
    public val ORIGIN: YLECCOrigin = YLECCOrigin.SdkMatter

    /**
     * Built once from ID and ORIGIN, and every operation below reuses this same instance as its
     * module, so each operation reports module id 1.
     */
    public val moduleSpec: ModuleSpec = object : ModuleSpec {
        override val moduleId: Int = ID
        override val origin: YLECCOrigin = ORIGIN
    }

    public object Ops {
        /**
         * Operation ids are numbered 1 to 4 in declaration order within this module.
         */
        public val scan: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = moduleSpec
            override val operationId: Int = 1
        }
        public val ble_connect: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = moduleSpec
            override val operationId: Int = 2
        }
        public val ble_disconnect: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = moduleSpec
            override val operationId: Int = 3
        }
        public val network_env_check: OperationSpec = object : OperationSpec {
            override val module: ModuleSpec = moduleSpec
            override val operationId: Int = 4
        }

        /**
         * A new operation must be added here as well as declared above, or anything that iterates
         * all will miss it.
         */
        public val all: List<OperationSpec> = listOf(scan, ble_connect, ble_disconnect, network_env_check)
    }
}
