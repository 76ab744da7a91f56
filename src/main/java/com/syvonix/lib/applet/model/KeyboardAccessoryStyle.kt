package com.syvonix.lib.applet.model

/** The accessory view's height in dp. */
data class KeyboardAccessoryStyle(
    val height: Number? = null
)
