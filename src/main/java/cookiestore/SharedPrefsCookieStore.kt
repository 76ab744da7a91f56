package cookiestore

import android.content.Context
import cookiecache.CookieCache
import okhttp3.Cookie
import org.json.JSONObject

/**
 * The persistent cookies of the applets, kept in the preferences "fin_applet_cookies" under
 * "<appId>|<cookie key>", one JSON object per cookie.
 */
class SharedPrefsCookieStore(context: Context) {

    private val preferences = context.getSharedPreferences("fin_applet_cookies", Context.MODE_PRIVATE)

    fun loadAll(appId: String): List<Cookie> {
        val prefix = "$appId|"
        return preferences.all.mapNotNull { (key, value) ->
            if (key.startsWith(prefix) && value is String) decode(value) else null
        }
    }

    fun saveAll(appId: String, cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        cookies.forEach { editor.putString(keyOf(appId, it), encode(it)) }
        editor.apply()
    }

    fun removeAll(appId: String, cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        cookies.forEach { editor.remove(keyOf(appId, it)) }
        editor.apply()
    }

    fun clear(appId: String) {
        val prefix = "$appId|"
        val editor = preferences.edit()
        preferences.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
        editor.apply()
    }

    private fun keyOf(appId: String, cookie: Cookie) = appId + "|" + CookieCache.keyOf(cookie)

    private fun encode(cookie: Cookie): String {
        return JSONObject()
            .put("name", cookie.name())
            .put("value", cookie.value())
            .put("expiresAt", cookie.expiresAt())
            .put("domain", cookie.domain())
            .put("path", cookie.path())
            .put("secure", cookie.secure())
            .put("httpOnly", cookie.httpOnly())
            .put("hostOnly", cookie.hostOnly())
            .toString()
    }

    private fun decode(text: String): Cookie? {
        return try {
            val json = JSONObject(text)
            val builder = Cookie.Builder()
                .name(json.getString("name"))
                .value(json.getString("value"))
                .expiresAt(json.getLong("expiresAt"))
                .path(json.getString("path"))
            val domain = json.getString("domain")
            if (json.getBoolean("hostOnly")) builder.hostOnlyDomain(domain) else builder.domain(domain)
            if (json.getBoolean("secure")) builder.secure()
            if (json.getBoolean("httpOnly")) builder.httpOnly()
            builder.build()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
