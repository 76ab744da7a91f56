package cookiejar

import cookiecache.CookieCache
import cookiestore.SharedPrefsCookieStore
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * An applet's cookies: all of them in the cache, the persistent ones also in the store, so they
 * outlive the process. Expired cookies are dropped when a request asks for its cookies.
 */
class CookieStoreImpl(
    private val appId: String,
    private val cache: CookieCache,
    private val store: SharedPrefsCookieStore
) : AppletCallback {

    init {
        cache.addAll(store.loadAll(appId))
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cache.addAll(cookies)
        store.saveAll(appId, cookies.filter { it.persistent() })
        store.removeAll(appId, cookies.filter { !it.persistent() })
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val expired = ArrayList<Cookie>()
        val valid = ArrayList<Cookie>()
        cache.forEach {
            when {
                it.expiresAt() < now -> expired.add(it)
                it.matches(url) -> valid.add(it)
            }
        }
        expired.forEach { cache.remove(it) }
        store.removeAll(appId, expired)
        return valid
    }

    @Synchronized
    override fun onAppletLaunched(appId: String) {
        cache.clear()
        cache.addAll(store.loadAll(this.appId))
    }
}
