/*
 * Describes an operation as a module plus a numeric operation id.
 */
package com.drasanex.error_code_core

interface OperationSpec {
    val module: ModuleSpec
    val operationId: Int
}
