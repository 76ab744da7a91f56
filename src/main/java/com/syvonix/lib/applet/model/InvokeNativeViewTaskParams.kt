package com.syvonix.lib.applet.model

/** A task the page asks the native component [nativeViewId] to run. */
data class InvokeNativeViewTaskParams(
    val nativeViewId: String = ""
)
