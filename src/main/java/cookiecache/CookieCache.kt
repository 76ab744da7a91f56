package cookiecache

import okhttp3.Cookie

/**
 * The cookies of one applet in memory. A cookie replaces any earlier one with the same name,
 * domain, path, secure and host-only flags, as a browser does.
 */
class CookieCache : Iterable<Cookie> {

    private val cookies = LinkedHashMap<String, Cookie>()

    @Synchronized
    fun addAll(newCookies: Collection<Cookie>) {
        newCookies.forEach { cookies[keyOf(it)] = it }
    }

    @Synchronized
    fun remove(cookie: Cookie) {
        cookies.remove(keyOf(cookie))
    }

    @Synchronized
    fun clear() {
        cookies.clear()
    }

    @Synchronized
    override fun iterator(): Iterator<Cookie> = cookies.values.toList().iterator()

    companion object {
        fun keyOf(cookie: Cookie): String {
            return (if (cookie.secure()) "https" else "http") + "://" + cookie.domain() + cookie.path() +
                    "|" + cookie.name() + "|" + cookie.hostOnly()
        }
    }
}
