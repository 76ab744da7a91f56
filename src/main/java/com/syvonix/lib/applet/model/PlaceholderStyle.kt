package com.syvonix.lib.applet.model

/** Color and font size (dp) of an input's placeholder. */
data class PlaceholderStyle(
    val color: String = "#999999",
    val fontSize: Float = 16f
)
