/*
 * Stores a module's origin and id; construction throws IllegalArgumentException on bad values, so
 * no invalid instance exists.
 */
package com.drasanex.error_code_core

/**
 * 模块定义。
 * - origin 不能为 Unknown(0)
 * - moduleId 必须 > 0
 */
data class ModuleSpecImpl(
    override val origin: YLECCOrigin,
    override val moduleId: Int
) : ModuleSpec {
    init {
        require(origin != YLECCOrigin.Unknown) { "origin must not be Unknown(0)" }
        require(moduleId > 0) { "moduleId must be > 0" }
    }
}
