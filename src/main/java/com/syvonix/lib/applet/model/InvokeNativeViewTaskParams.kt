package com.syvonix.lib.applet.model

/** A task [eventName] with its [data] the page asks the native component [nativeViewId] to run. */
data class InvokeNativeViewTaskParams(
    val nativeViewId: String = "",
    val eventName: String? = null,
    val data: Map<String, Any>? = null
)
