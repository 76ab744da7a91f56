package com.syvonix.lib.applet.model

/**
 * Where and how a native input is drawn over the page: position and size in dp, text color,
 * alignment and font size. offsetTop and scrollY, when both are given, place the input relative
 * to the page's scroll; marginBottom is the gap kept above the keyboard.
 */
data class Style(
    val left: Float = 0f,
    val top: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    val maxHeight: Float? = null,
    val color: String = "#000000",
    val textAlign: String = "left",
    val fontSize: Float = 16f,
    val marginBottom: Float = 0f,
    val offsetTop: Float? = null,
    val scrollY: Float? = null
)
