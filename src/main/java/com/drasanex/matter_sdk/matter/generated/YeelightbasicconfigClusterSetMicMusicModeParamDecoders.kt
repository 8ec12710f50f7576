/*
 * Turns a three-element argument list into typed values: element 0 must be a Boolean, and the
 * number and number list become Long values wrapped in Optional, so a null becomes empty.
 */
package com.drasanex.matter_sdk.matter.generated

import com.drasanex.matter_sdk.common.YeeConverter
import java.util.Optional

class YeelightbasicconfigClusterSetMicMusicModeParamDecoders : YeeConverter<List<*>, List<*>> {
  override fun convert(source: List<*>): List<*> {
    // A null or non-Boolean first element throws here.
    val micMusicEnable = source[0] as Boolean
    val sensitivity = (source[1] as Number?)?.toLong()
    @Suppress("UNCHECKED_CAST")
    val releaseCountDown = (source[2] as List<Number>?)?.map { it.toLong() }

    return listOf(
      micMusicEnable,
      Optional.ofNullable(sensitivity),
      Optional.ofNullable(releaseCountDown),
    )
  }
}
