package app.network

import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Traces the failures of the request and uploadFile calls before they reach their callbacks.
 */
class RequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            return chain.proceed(request)
        } catch (e: IOException) {
            FinAppTrace.e("RequestInterceptor", "${request.method()} ${request.url()} failed: $e")
            throw e
        }
    }
}
