package com.syvonix.lib.applet.model

/** A change to the input [inputId]; every null field keeps its current value. */
open class UpdateParams {
    var inputId: Long? = null
    var adjustPosition: Boolean? = null
    var placeholderStyle: PlaceholderStyle? = null
    var holdKeyboard: Boolean? = null
    var style: Style? = null
    var value: String? = null
    var cursor: Int? = null
}
