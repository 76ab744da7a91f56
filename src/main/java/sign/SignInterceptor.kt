package sign

import app.display.addCommonHeaders
import app.util.RequestSigner
import com.syvonix.lib.applet.main.FinAppContext
import okhttp3.Interceptor
import okhttp3.Response
import java.util.UUID

/**
 * Signs each request for the store of [appContext] as store calls are signed: timestamp and uuid
 * join the query, whose pairs (by ascending key) are signed with the SDK secret; the SDK headers
 * are added.
 */
class SignInterceptor(private val appContext: FinAppContext) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val config = appContext.finAppInfo.finStoreConfig
        val url = request.url().newBuilder()
            .setQueryParameter("timestamp", (System.currentTimeMillis() / 1000).toString())
            .setQueryParameter("uuid", UUID.randomUUID().toString())
            .build()
        val pairs = url.queryParameterNames().sorted().map { "$it=${url.queryParameter(it).orEmpty()}" }
        val sign = RequestSigner.sign(config.sdkSecret, config.cryptType, *pairs.toTypedArray())
        return chain.proceed(
            request.newBuilder()
                .url(url.newBuilder().setQueryParameter("sign", sign).build())
                .addCommonHeaders(config.sdkKey, config.fingerprint, config.cryptType)
                .build()
        )
    }
}
