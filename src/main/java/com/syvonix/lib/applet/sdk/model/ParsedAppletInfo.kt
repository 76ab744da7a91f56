package com.syvonix.lib.applet.sdk.model

/** Reply of runtime/qrcode/app: the applet, page and query a WeChat applet QR code points to. */
data class ParsedAppletInfo(
    val appId: String? = null,
    val path: String? = null,
    val query: String? = null
)
