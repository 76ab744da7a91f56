package com.syvonix.lib.applet.net

import app.display.sslSocketCompat
import app.display.setCookieJar
import com.syvonix.lib.applet.externallib.okhttp3.Call
import com.syvonix.lib.applet.externallib.okhttp3.Callback
import com.syvonix.lib.applet.externallib.okhttp3.OkHttpClient
import com.syvonix.lib.applet.externallib.okhttp3.Request
import com.syvonix.lib.applet.externallib.okhttp3.Response
import com.syvonix.lib.applet.main.AppContextHolder
import logging.HttpLoggingInterceptor
import sign.SignInterceptor
import java.io.IOException
import java.util.Vector
import java.util.concurrent.TimeUnit

class FinHttpManager private constructor() {

    companion object {
        /**
         * Seconds; used for all three timeouts set below, so each is 100 s.
         */
        private const val TIME_OUT: Long = 100L
        @JvmStatic
        val instance: FinHttpManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            FinHttpManager()
        }
        @JvmStatic
        private val CLIENT_DEFAULT: OkHttpClient by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            val builder = OkHttpClient.Builder()
                .a(TIME_OUT, TimeUnit.SECONDS)
                .m(TIME_OUT, TimeUnit.SECONDS)
                .n(TIME_OUT, TimeUnit.SECONDS)

            var isDebug = false
            // Any exception while reading the debug flag leaves isDebug false.
            try {
                val appContext = AppContextHolder.holder.appContext
                isDebug = appContext?.finAppConfig?.isDebugMode ?: false
            } catch (e: Exception) {
                // body logging stays off when the debug flag can't be read
            }
            if (isDebug) {
                builder.h(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            }
            builder.sslSocketCompat()
            // With no app context at build time, the client has no cookie jar or signing
            // interceptor for the rest of its life.
            AppContextHolder.holder.appContext?.apply {
                builder.setCookieJar(this)
                builder.c(SignInterceptor(this))
            }
            builder.build()
        }
    }

    private val requests = Vector<Call>()

    fun createRequest(): FinHttpRequest {
        return FinHttpRequest(this)
    }

    /**
     * Cancels the call as well as dropping it from tracking.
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
        // A null client falls back to the shared default; callbacks run on OkHttp threads, not the
        // main thread.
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
