/*
 * Declares a single-method contract that converts a value of type T into one of type R.
 */
package com.drasanex.matter_sdk.common

/**
 * 类型转换器
 */
interface YeeConverter<T, R> {
    fun convert(source: T): R
}
