/*
 * Support codes sent to Flutter through status; UNKNOWN marks a failed check.
 */
package com.drasanex.haier

enum class HaierOAuthStatusNative(val status: Int) {
    NOT_INSTALL(0),
    VERSION_TOO_LOW(1),
    OK(2),
    UNKNOWN(-1);
}
