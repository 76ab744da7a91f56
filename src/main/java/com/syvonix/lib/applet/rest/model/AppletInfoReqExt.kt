package com.syvonix.lib.applet.rest.model

/** One key/value of a request's extension list, e.g. ("userId", id) or ("apiServer", url). */
data class AppletInfoReqExt(
    val key: String,
    val value: String?
)
