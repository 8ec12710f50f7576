/*
 * Produces random eight-digit setup PIN codes for commissioning. A number is drawn uniformly from
 * 10000000..99999999 using a SecureRandom adapted to Kotlin's Random. If it lands in a short deny
 * list, it is drawn again by a recursive call. The only state is the shared random source.
 */
package com.drasanex.matter_sdk.matter.util

import com.drasanex.matter_sdk.matter.MatterSDKLogI
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/**
 * Setup pinCode factory.
 * Setup pinCode工厂类，用于生成随机的setup pinCode，供后续commissioning过程使用。
 */
internal object SetupPinCodeFactory {

    private const val _tag = "SetupPinCodeFactory"

    /**
     * asKotlinRandom adapts SecureRandom so the range random() extension can draw from it.
     */
    private val secureRandom = SecureRandom().asKotlinRandom()

    // 无效的setup pinCode列表
    private val invalidSetupPinCode = longArrayOf(
        0,          // 0
        11111111,   // 1111_1111
        22222222,   // 2222_2222
        33333333,   // 3333_3333
        44444444,   // 4444_4444
        55555555,   // 5555_5555
        66666666,   // 6666_6666
        77777777,   // 7777_7777
        88888888,   // 8888_8888
        99999999,   // 9999_9999
        12345678,   // 12345678
        87654321    // 87654321
    )

    /**
     * Get the generated setup pinCode.
     * 获取生成的setup pinCode。
     */
    fun generatedSetupPinCode(): Long {
        MatterSDKLogI(_tag, "开始生成Setup Pin Code")
        
        // Both ends of the range are inclusive, so every result has exactly eight digits.
        val random = (10000000L..99999999L).random(secureRandom)
        MatterSDKLogI(_tag, "已生成随机Pin Code")

        // Eleven of the 90,000,000 possible values are in the list, so a redraw almost never
        // happens and the recursion rarely goes deeper than one call.
        if (random in invalidSetupPinCode) {
            MatterSDKLogI(_tag, "生成的Pin Code在无效列表中，重新生成")
            // Generate the pinCode again if it is in the invalid list.
            return generatedSetupPinCode()
        } else {
            MatterSDKLogI(_tag, "成功生成有效Pin Code")
            return random
        }
    }
}
