/*
 * Casts a numeric value to Long, truncating fractions. Non-numbers throw ClassCastException.
 */
package com.drasanex.matter_sdk.matter.command.base

import com.drasanex.matter_sdk.common.YeeConverter

class LongAttributeConverter : YeeConverter<Any, Long> {
    override fun convert(source: Any): Long {
        return (source as Number).toLong()
    }
}
