package app.util

import java.net.URLEncoder
import java.security.MessageDigest

object UrlUtils {

    /**
     * URL-encodes text as UTF-8, for example "a b/c" gives "a+b%2Fc". Null stays null.
     */
    fun encode(text: String?): String? {
        return text?.let { URLEncoder.encode(it, "UTF-8") }
    }

    /**
     * The lower-case hex MD5 of the text's UTF-8 bytes, 32 characters long.
     */
    fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it) }
    }
}
