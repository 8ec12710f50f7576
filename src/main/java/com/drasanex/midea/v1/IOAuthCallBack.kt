/*
 * Receives the OAuth redirect data string, or null when no launch happened.
 */
package com.drasanex.midea.v1

interface IOAuthCallBack {
    fun onResponse(response: String?) {

    }
}
