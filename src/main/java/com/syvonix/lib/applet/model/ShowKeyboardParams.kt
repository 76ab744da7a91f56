package com.syvonix.lib.applet.model

/**
 * Show parameters of a single-line input: its type (text, number, digit, idcard), whether it is a
 * password, the confirm key's kind, and whether confirming keeps the keyboard open.
 */
class ShowKeyboardParams : ShowParams() {
    var type: String? = null
    var password: Boolean? = null
    var confirmType: String? = null
    var confirmHold: Boolean = false
}
