package com.syvonix.lib.applet.sdk.model

/** A search of the store server [apiServer] for applets matching [text]. */
data class SearchAppletRequest(
    val apiServer: String,
    val text: String
)
