/*
 * Sends asynchronous HTTP calls, by default through one shared OkHttp client, and passes the
 * results to optional failure and response callbacks. request enqueues the call and returns it, so
 * the caller can cancel it later, for example through removeRequest. Callbacks run on OkHttp's
 * threads, not the main thread, and a null callback simply drops that outcome.
 */
package com.syvonix.lib.applet.net

import app.display.sslSocketCompat
import app.display.setCookieJar
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.main.AppContextHolder
import okhttp3.logging.HttpLoggingInterceptor
import sign.SignInterceptor
import java.io.IOException
import java.util.Vector
import java.util.concurrent.TimeUnit

class FinHttpManager private constructor() {

    companion object {
        /**
         * This value is in seconds and applies to connect, read and write, so each phase may wait
         * up to 100 s.
         */
        private const val TIME_OUT: Long = 100L
        @JvmStatic
        val instance: FinHttpManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            FinHttpManager()
        }
        @JvmStatic
        private val CLIENT_DEFAULT: OkHttpClient by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            val builder = OkHttpClient.Builder()
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS)

            var isDebug = false
            try {
                val appContext = AppContextHolder.appContext
                isDebug = appContext?.finAppConfig?.isDebugMode ?: false
            } catch (e: Exception) {
                // body logging stays off when the debug flag can't be read
            }
            if (isDebug) {
                builder.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            }
            builder.sslSocketCompat()
            // Without an app context at build time, the default client gets neither a cookie jar
            // nor the signing interceptor.
            AppContextHolder.appContext?.apply {
                builder.setCookieJar(this)
                builder.addNetworkInterceptor(SignInterceptor(this))
            }
            builder.build()
        }
    }

    private val requests = Vector<Call>()

    fun createRequest(): FinHttpRequest {
        return FinHttpRequest(this)
    }

    /**
     * The call is cancelled before it is removed; in OkHttp, cancelling an already finished call
     * has no effect.
     */
    fun removeRequest(call: Call) {
        call.cancel()
        requests.remove(call)
    }

    fun request(
        client: OkHttpClient? = null,
        okHttpRequest: Request,
        failureCallback: FinHttpFailureCallback?,
        responseCallback: FinHttpResponseCallback?
    ): Call {
        // A client passed in replaces the default one entirely, including its interceptors, cookie
        // jar and timeouts.
        val request = (client ?: CLIENT_DEFAULT).newCall(okHttpRequest)
        request.enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                failureCallback?.onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                responseCallback?.onResponse(FinHttpResponse(response))
            }
        })
        return request
    }
}
