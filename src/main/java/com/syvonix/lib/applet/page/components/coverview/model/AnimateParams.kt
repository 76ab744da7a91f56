package com.syvonix.lib.applet.page.components.coverview.model

/** Params of animateCoverView: the style the cover animates to, in [duration] ms. */
class AnimateParams(
    val viewId: String = "",
    val duration: Long = 0,
    val finalStyle: FinalStyle? = null
) {

    class FinalStyle(
        val left: Double? = null,
        val top: Double? = null,
        val offsetLeft: Double? = null,
        val offsetTop: Double? = null,
        val scaleX: Float? = null,
        val scaleY: Float? = null,
        val rotate: Float? = null,
        val opacity: Float? = null
    )
}
