package com.syvonix.lib.applet.model

/** A change to a single-line input; see [ShowKeyboardParams]. */
class UpdateInputParams : UpdateParams() {
    var type: String? = null
    var password: Boolean? = null
    var confirmType: String? = null
    var confirmHold: Boolean? = null
}
