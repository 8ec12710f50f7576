/*
 * Unpacks a five-element positional list into typed arguments in the same order, and every one of
 * them is required.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter

class AdministratorCommissioningClusterOpenCommissioningWindowParamDecoders : YeeConverter<List<Any?>, List<Any?>> {
    override fun convert(source: List<Any?>): List<Any?> {
        val commissioningTimeout = source[0] as Int
        val PAKEPasscodeVerifier = source[1] as ByteArray
        val discriminator = source[2] as Int
        // Any Number is accepted and widened to Long, but a null here fails the cast.
        val iterations = (source[3] as Number).toLong()
        val salt = source[4] as ByteArray
        return listOf(commissioningTimeout, PAKEPasscodeVerifier, discriminator, iterations, salt)
    }
}
