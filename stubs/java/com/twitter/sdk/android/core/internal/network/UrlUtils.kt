/*
 * Stand-in for twitter-core's UrlUtils (com.twitter.sdk.android:twitter-core), which no public
 * registry serves. Only percentEncode, which the OAuth 1.0a signing calls.
 */
package com.twitter.sdk.android.core.internal.network

import java.net.URLEncoder

object UrlUtils {
    /** RFC 3986 percent-encoding, as OAuth 1.0a wants it: only A-Z a-z 0-9 - . _ ~ stay as they are; null gives "". */
    @JvmStatic
    fun percentEncode(s: String?): String =
        if (s == null) "" else URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")
}
