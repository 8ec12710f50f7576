/*
 * Stores an operation; construction checks only operationId and throws IllegalArgumentException
 * unless it is positive.
 */
package com.drasanex.error_code_core

data class OperationSpecImpl(
    override val module: ModuleSpec,
    override val operationId: Int
) : OperationSpec {
    init {
        require(operationId > 0) { "operationId must be > 0" }
    }
}
