package com.syvonix.lib.applet.model

/** Removing the native component [nativeViewId]. */
data class HideNativeViewParams(
    val nativeViewId: String = ""
)
