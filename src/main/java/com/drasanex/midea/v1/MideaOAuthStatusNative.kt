/*
 * Status codes returned to Flutter for whether the OAuth app is usable.
 */
package com.drasanex.midea.v1

enum class MideaOAuthStatusNative(val status: Int) {
    NOT_INSTALL(0),
    VERSION_TOO_LOW(1),
    OK(2),
    UNKNOWN(-1),

    ;

}
