/*
 * Origin codes; OperationSpec.error rejects Unknown(0) through module.origin.
 */
package com.drasanex.error_code_core

enum class YLECCOrigin(val code: Int) {
    Unknown(0),        // 0
    AppHome(1),        // 1
    SdkMatter(2),      // 2
    ModuleMatter(3);   // 3
}
