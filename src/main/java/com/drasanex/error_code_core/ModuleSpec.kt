/*
 * Describes a module by its origin and a numeric module id.
 */
package com.drasanex.error_code_core

interface ModuleSpec {
    val origin: YLECCOrigin
    val moduleId: Int
}
