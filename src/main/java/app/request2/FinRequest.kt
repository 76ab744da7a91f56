/*
 * Bundles a deduplication key, an OkHttp request and an optional typed callback for one pending
 * call.
 */
package app.request2

import okhttp3.Request
import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * 不重放的请求信息
 */
class FinRequest<T>(val key: String, val request: Request, val callback: FinCallback<T>? = null) {

    override fun toString(): String {
        return "FinRequest(key='$key', request=$request, callback=$callback)"
    }

}
