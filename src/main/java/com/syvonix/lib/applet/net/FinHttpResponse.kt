/*
 * Exposes an OkHttp response body as a stream or as text, or null when there is no body; the body
 * can be read only once.
 */
package com.syvonix.lib.applet.net

import okhttp3.Response
import java.io.InputStream

class FinHttpResponse(private val response: Response) {

    fun stream(): InputStream? {
        return response.body()?.byteStream()
    }

    fun string(): String? {
        return response.body()?.string()
    }

}
