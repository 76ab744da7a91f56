package com.syvonix.lib.applet.rest.model

/**
 * The framework (base library) build the store server offers: its version, the archive's download
 * URL (absolute, or a path on the API server) with its MD5, and its sequence number.
 */
data class FrameworkInfo(
    val version: String = "",
    val downUrl: String = "",
    val downMd5: String = "",
    val sequence: Int = 0
)
