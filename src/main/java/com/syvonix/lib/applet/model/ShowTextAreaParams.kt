package com.syvonix.lib.applet.model

/** Show parameters of a text area: whether it grows with its text, and the confirm bar. */
class ShowTextAreaParams : ShowParams() {
    var autoHeight: Boolean = false
    var showConfirmBar: Boolean = true
}
