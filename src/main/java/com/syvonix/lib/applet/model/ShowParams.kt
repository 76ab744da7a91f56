package com.syvonix.lib.applet.model

/**
 * The parameters of showing a native input, as the page sends them. A missing inputId is replaced
 * by the time of the call; selection and cursor positions of -1 mean "the end of the text".
 */
open class ShowParams {
    var inputId: Long? = null
    var adjustPosition: Boolean = true
    var maxLength: Int = 140
    var style: Style = Style()
    var placeholder: String = ""
    var placeholderStyle: PlaceholderStyle = PlaceholderStyle()
    var defaultValue: String? = null
    var selectionStart: Int = -1
    var selectionEnd: Int? = null
    var cursor: Int = -1
    var holdKeyboard: Boolean = false

    /** The page's own data for the input, sent back with every value it reports. */
    var data: String? = null
}
