/*
 * Unpacks a one-element positional list into its required Int argument, returned as a
 * single-element list.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter

class AdministratorCommissioningClusterOpenBasicCommissioningWindowParamDecoders : YeeConverter<List<Any?>, List<Any?>> {
    override fun convert(source: List<Any?>): List<Any?> {
        val commissioningTimeout = source[0] as Int
        return listOf(commissioningTimeout)
    }
}
