package com.syvonix.lib.applet.modules.webview

import android.webkit.CookieManager

/**
 * Sets and removes the WebView cookies of this process (android.webkit.CookieManager).
 */
class WebViewCookieManager {

    private val cookieManager: CookieManager
        get() = CookieManager.getInstance()

    /**
     * cookie is one Set-Cookie value, e.g. "name=value; path=/".
     */
    fun setCookie(url: String, cookie: String) {
        cookieManager.setCookie(url, cookie)
        cookieManager.flush()
    }

    /**
     * CookieManager cannot delete by URL, so every cookie sent to url is set again as expired.
     */
    fun removeCookie(url: String) {
        val cookies = cookieManager.getCookie(url) ?: return
        cookies.split(";").forEach {
            val name = it.substringBefore("=").trim()
            if (name.isNotEmpty()) {
                cookieManager.setCookie(url, "$name=; Expires=Thu, 01 Jan 1970 00:00:00 GMT")
            }
        }
        cookieManager.flush()
    }
}
