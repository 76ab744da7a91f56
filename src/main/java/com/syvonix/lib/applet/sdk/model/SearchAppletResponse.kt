package com.syvonix.lib.applet.sdk.model

/** Reply of runtime/search/app: the applets found, and how many there are in all. */
data class SearchAppletResponse(
    val total: Int = 0,
    val list: List<AppletItem>? = null
) {

    data class AppletItem(
        val appId: String? = null,
        val appName: String? = null,
        val logo: String? = null,
        val desc: String? = null,
        val organName: String? = null
    )
}
