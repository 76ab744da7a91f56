package v7

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Retrofit instances for the store API. The server is not fixed: every call carries its store
 * config as JSON in the header named by [CONFIG], and the client's interceptor takes the header
 * off, sends the call to `<apiServer>/api/v1/mop/<path>` and adds the SDK headers from that
 * config in its place, so the secret in the config never leaves the device.
 */
object ApiServiceFactory {

    /** Name of the header that carries the store config JSON on each store call. */
    const val CONFIG = "fin-applet-store-config-json"

    /** Retrofit needs a base URL; every call is re-addressed by the interceptor. */
    private const val PLACEHOLDER_BASE_URL = "http://localhost/"

    private const val API_PATH = "api/v1/mop/"

    private const val SDK_VERSION = "android_2.40.3"

    private val retrofits = ConcurrentHashMap<String, Retrofit>()

    private val altRetrofits = ConcurrentHashMap<String, Retrofit>()

    /**
     * The Retrofit for plain store calls, built once per config header name.
     */
    fun getRetrofit(configHeader: String): Retrofit {
        return retrofits.getOrPut(configHeader) { buildRetrofit(configHeader) }
    }

    /**
     * The Retrofit for the calls whose replies come encrypted; configured as [getRetrofit], on its
     * own client.
     */
    fun getRetrofitAlt(configHeader: String): Retrofit {
        return altRetrofits.getOrPut(configHeader) { buildRetrofit(configHeader) }
    }

    private fun buildRetrofit(configHeader: String): Retrofit {
        val client = OkHttpClient.Builder()
            .addInterceptor(StoreConfigInterceptor(configHeader))
            .build()
        return Retrofit.Builder()
            .baseUrl(PLACEHOLDER_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
    }

    private class StoreConfigInterceptor(private val configHeader: String) : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val configJson = request.header(configHeader)
                ?: throw IOException("Missing header $configHeader")
            val config = try {
                JsonParser.parseString(configJson).asJsonObject
            } catch (e: RuntimeException) {
                throw IOException("Invalid store config in header $configHeader", e)
            }
            val apiServer = config.string("apiServer")
            if (apiServer.isNullOrBlank()) {
                throw IOException("Store config has no apiServer")
            }
            val base = HttpUrl.parse(apiServer.trimEnd('/') + "/" + API_PATH)
                ?: throw IOException("Invalid apiServer $apiServer")
            val url = base.newBuilder()
                .addEncodedPathSegments(request.url().encodedPath().removePrefix("/"))
                .encodedQuery(request.url().encodedQuery())
                .build()

            val builder = request.newBuilder()
                .url(url)
                .removeHeader(configHeader)
                .header("mop-sdk-key", config.string("sdkKey") ?: "")
                .header("mop-sdk-version", SDK_VERSION)
                .header("mop-encryption-type", config.string("cryptType") ?: "MD5")
            val fingerprint = config.string("fingerprint")
            if (!fingerprint.isNullOrBlank()) {
                builder.header("mop-sdk-fingerprint", fingerprint)
            }
            return chain.proceed(builder.build())
        }

        private fun JsonObject.string(name: String): String? {
            val element = get(name)
            return if (element == null || element.isJsonNull) null else element.asString
        }
    }
}
