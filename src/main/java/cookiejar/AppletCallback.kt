package cookiejar

import okhttp3.CookieJar

/**
 * The cookie jar of one applet's HTTP clients.
 */
interface AppletCallback : CookieJar {

    /**
     * The applet was started again: the cookies of its previous session are dropped, while the
     * persistent ones stay.
     */
    fun onAppletLaunched(appId: String)
}
