package com.syvonix.lib.applet.model

/** An event a native component sends to the page. */
data class NativeViewEvent(
    val eventName: String,
    val nativeViewId: String,
    val detail: Map<String, Any>
)
