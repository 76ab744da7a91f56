package com.syvonix.lib.applet.rest.model

/** A stored domain certificate as reported back to the server: URL-encoded text and its state. */
data class ValidateDomainCrtValue(
    val crt: String,
    val expired: Boolean
)
