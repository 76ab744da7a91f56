package com.syvonix.lib.applet.model

/** A change to a text area; see [ShowTextAreaParams]. */
class UpdateTextAreaParams : UpdateParams() {
    var autoHeight: Boolean? = null
    var showConfirmBar: Boolean? = null
}
