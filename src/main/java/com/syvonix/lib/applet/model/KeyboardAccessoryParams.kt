package com.syvonix.lib.applet.model

/** A view the page puts above the keyboard of the input [inputId]. */
data class KeyboardAccessoryParams(
    val inputId: Long = 0,
    val id: String? = null,
    val style: KeyboardAccessoryStyle? = null
)
