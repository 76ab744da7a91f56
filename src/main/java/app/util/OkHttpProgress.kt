/*
 * Adds an interceptor that wraps each response body so reads report download progress to a
 * listener.
 */
package app.util

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * newBuilder leaves this client unchanged; only the returned client has the extra interceptor, so
 * callers must use the result.
 */
fun OkHttpClient.addProgressResponseListener(progressListener: ProgressListener): OkHttpClient {
    return this.newBuilder().apply {
            addInterceptor(
                    object : Interceptor {
                        override fun intercept(chain: Interceptor.Chain): Response {
                            // Nothing is read here; progress is reported later, as the caller
                            // consumes the body.
                            var response = chain.proceed(chain.request())
                            // Only responses where body() is non-null get a ProgressResponseBody.
                            // Other responses are returned unchanged, and the listener is never
                            // called for them.
                            if (response.body() != null) {
                                response = response.newBuilder()
                                        .body(
                                                ProgressResponseBody(
                                                        response.body()!!,
                                                        progressListener
                                                )
                                        )
                                        .build()
                            }
                            return response
                        }
                    }
            )
    }.build()
}
