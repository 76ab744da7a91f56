package com.syvonix.lib.applet.model

/**
 * Showing or updating the native component [nativeViewId] of the registered [type], placed by
 * [style] in dp.
 */
data class ShowNativeViewParams(
    val nativeViewId: String = "",
    val type: String? = null,
    val style: Style? = null
) {

    data class Style(
        val width: Float? = null,
        val height: Float? = null,
        val top: Float? = null,
        val left: Float? = null
    )
}
