/*
 * Receives the OAuth deep-link string, or null when launching failed.
 */
package com.drasanex.haier

interface IOAuthCallBack {
    fun onResponse(response: String?) {}
}
