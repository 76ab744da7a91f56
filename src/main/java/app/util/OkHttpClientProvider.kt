/*
 * Builds and caches two OkHttp clients for one app context and offers helpers that run requests on
 * the first. Both clients use 100-second connect, write and read timeouts, the SSL compatibility
 * setup, the cookie jar and an AppInterceptor. They differ only in how the logging interceptor is
 * configured. Each getter is synchronized, so concurrent first calls build a single instance.
 */
package app.util

import android.text.TextUtils
import app.display.addHttpLoggingInterceptor
import app.display.setCookieJar
import app.display.sslSocketCompat
import app.network.AppInterceptor
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class OkHttpClientProvider(private val appContext: FinAppContext) {

    /**
     * Built on the first getClient call and reused for every later request.
     */
    private var client: OkHttpClient? = null
    @Volatile
    private var headersClient: OkHttpClient? = null

    @Synchronized
    fun getClient(): OkHttpClient {
        if (client == null) {
            FinAppTrace.d("OkHttpUtil", "build client")
            val builder = OkHttpClient.Builder()
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .writeTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)

            // Unlike the headers client, no explicit logging level is passed here.
            builder.addHttpLoggingInterceptor(appContext.finAppConfig.isDebugMode)
            builder.sslSocketCompat()
            builder.setCookieJar(appContext)
            builder.addInterceptor(AppInterceptor(appContext))
            client = builder.build()
        }
        return client!!
    }

    fun newCall(request: Request): Call {
        return getClient().newCall(request)
    }

    fun enqueue(request: Request, callback: Callback) {
        // Asynchronous: OkHttp invokes the callback on one of its worker threads, not the caller's
        // thread.
        getClient().newCall(request).enqueue(callback)
    }

    @Synchronized
    fun getHeadersClient(): OkHttpClient {
        if (headersClient == null) {
            val okHttpClientBuilder = OkHttpClient.Builder()
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .writeTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)

            // Logs at HEADERS level, so request and response bodies stay out of the log.
            okHttpClientBuilder.addHttpLoggingInterceptor(appContext.finAppConfig.isDebugMode, HttpLoggingInterceptor.Level.HEADERS)
            okHttpClientBuilder.sslSocketCompat()
            okHttpClientBuilder.setCookieJar(appContext)
            okHttpClientBuilder.addInterceptor(AppInterceptor(appContext))
            headersClient = okHttpClientBuilder.build()
        }
        return headersClient!!
    }

    companion object HeaderParser {
        /**
         * Turns a JSON object into a header map, skipping keys whose values read as empty; a null
         * object gives an empty map. For example {"A":"x","B":""} yields {A=x}.
         */
        fun parseHeaders(json: JSONObject?): Map<String, String> {

            val headers = HashMap<String, String>()
            if (json == null) {
                return headers
            }
            val iterator = json.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // optString converts non-string values to text, so a number 5 becomes the header
                // value "5".
                val value = json.optString(key)
                if (!TextUtils.isEmpty(value)) {
                    headers[key] = value
                }
            }
            return headers
        }
    }
}
