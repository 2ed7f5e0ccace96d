/*
 * Turns one map entry into a key=value query pair, URL-encoding only the value as UTF-8.
 */
package com.lorvetro.scanapp2

import java.net.URLEncoder

object BuildApiUrlQueryString : Function1<Map.Entry<String, String>, CharSequence> {
    override fun invoke(it: Map.Entry<String, String>): CharSequence {
        return "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
    }
}
