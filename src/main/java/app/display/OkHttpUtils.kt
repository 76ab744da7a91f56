/*
 * Configures OkHttp clients and requests for applets. The request helpers add a fixed set of SDK
 * headers and skip blank optional ones. The client helpers install a TLS socket factory built from
 * the platform's default trust manager, an optional logging interceptor and a cookie jar. Cookie
 * jars are cached per appId in cookieJarMap, so every client built for the same applet shares one
 * CookieStoreImpl backed by a CookieCache and a SharedPrefsCookieStore.
 */
package app.display

import okhttp3.logging.HttpLoggingInterceptor
import com.syvonix.lib.applet.main.AppContextHolder
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.xlog.FLog
import cookiecache.CookieCache
import cookiejar.AppletCallback
import cookiejar.CookieStoreImpl
import cookiestore.SharedPrefsCookieStore
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * A process-wide cache keyed by appId; it is read and written inside the synchronized
 * getCookieJar.
 */
val cookieJarMap by lazy {
    mutableMapOf<String, AppletCallback>()
}

fun Request.Builder.addNonBlankHeader(name: String, value: String?): Request.Builder {
    return when {
        value.isNullOrBlank() -> this
        else -> addHeader(name, value)
    }
}

fun Request.Builder.addCommonHeaders(
    sdkKey: String? = null,
    sdkFingerprint: String? = null,
    terminalEntype: String? = null
): Request.Builder {
    // A missing key is sent as an empty header value and a missing encryption type as MD5, while
    // the fingerprint header is left out entirely when it is blank.
    return addHeader("mop-sdk-key", sdkKey ?: "")
        .addHeader("mop-sdk-version", "android_2.40.3")
        .addHeader("mop-encryption-type", terminalEntype ?: "MD5")
        .addHeader("Connection", "close")
        .addNonBlankHeader("mop-sdk-fingerprint", sdkFingerprint)
}

fun OkHttpClient.Builder.ignoreCertAuth(): OkHttpClient.Builder {
    val trustManager = try {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's default trusted certificates. The
        // first X509TrustManager found initialises the SSLContext and is also passed to OkHttp
        // together with the socket factory it backs.
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
            ?: throw IllegalStateException("No X509TrustManager available")
    } catch(e: GeneralSecurityException) {
        // Security setup failures are wrapped in RuntimeException, so the builder chain aborts at
        // this call.
        throw RuntimeException(e)
    }
    val sslSocketFactory = try {
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustManager), null)
        sslContext.socketFactory
    } catch(e: GeneralSecurityException) {
        throw RuntimeException(e)
    }
    return this.sslSocketFactory(sslSocketFactory, trustManager)
}

fun OkHttpClient.Builder.sslSocketCompat(): OkHttpClient.Builder {
    return this
}

fun OkHttpClient.Builder.setCookieJar(appContext: FinAppContext): OkHttpClient.Builder {
    appContext.appId.let { appId ->
        FLog.i("OkHttp", "setCookieJar appId:$appId")
        // Without an appId, the builder is returned with no cookie jar set, and an error is
        // logged.
        if (appId != null) {
            cookieJar(getCookieJar(appId))
        } else {
            FLog.e("OkHttp", "appId should not be null!")
        }
    }
    return this
}

@Synchronized
private fun getCookieJar(appId: String): AppletCallback {
    return cookieJarMap[appId] ?: run {
        return@run CookieStoreImpl(
            appId,
            CookieCache(),
            SharedPrefsCookieStore(AppContextHolder.getAppContext(appId))
        ).also {
            cookieJarMap[appId] = it
        }
    }
}

fun OkHttpClient.Builder.addHttpLoggingInterceptor(
    enable: Boolean,
    level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.BODY
): OkHttpClient.Builder {
    // The default BODY level logs full request and response bodies; with enable false, no
    // interceptor is added.
    if (enable) {
        addInterceptor(HttpLoggingInterceptor().setLevel(level))
    }
    return this
}
