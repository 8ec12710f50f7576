/*
 * Turns a list of numbers into an ArrayList of Long, truncating fractions. A non-list source or a
 * non-numeric element throws ClassCastException.
 */
package com.drasanex.matter_sdk.matter.command.base

import com.drasanex.matter_sdk.common.YeeConverter

class ListLongAttributeConverter : YeeConverter<Any, ArrayList<Long>> {
    override fun convert(source: Any): ArrayList<Long> {
        val list = source as List<*>
        val convertedList = list.map { (it as Number).toLong() }
        return ArrayList(convertedList)
    }
}
