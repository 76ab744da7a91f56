package com.syvonix.lib.applet.model

/** An event for the page web view [viewId]: its name and parameters as JSON text. */
data class WebViewEvent(
    val name: String?,
    val params: String?,
    val viewId: Int
)
