package com.syvonix.lib.applet.rest.model

/** Reply of runtime/privacy/doc/get: the applet's default privacy document as HTML. */
data class PrivacyDoc(
    val htmlStr: String? = null
)
