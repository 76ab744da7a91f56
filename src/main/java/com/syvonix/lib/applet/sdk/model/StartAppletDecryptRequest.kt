package com.syvonix.lib.applet.sdk.model

/** A start request carrying the encrypted launch info of a QR code or another applet. */
data class StartAppletDecryptRequest(
    val info: String
)
