package app.network

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppContext
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Traces each call of an applet's clients with the applet's id: method, url, status and time.
 */
class AppInterceptor(private val appContext: FinAppContext) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.currentTimeMillis()
        val response = chain.proceed(request)
        FinAppTrace.d(
            "AppInterceptor",
            "${appContext.appId} ${request.method()} ${request.url()} -> ${response.code()} " +
                "in ${System.currentTimeMillis() - start} ms"
        )
        return response
    }
}
