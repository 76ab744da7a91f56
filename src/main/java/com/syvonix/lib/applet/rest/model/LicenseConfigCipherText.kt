package com.syvonix.lib.applet.rest.model

/** Reply of runtime/control/config-info: the licence configuration, still encrypted. */
data class LicenseConfigCipherText(
    val cipherText: String? = null
)
