package com.syvonix.lib.applet.rest.model

/**
 * One package of a sub-packaged applet. The main package is named "__APP__"; an independent
 * subpackage can run without it.
 */
data class Package(
    val name: String? = null,
    val pages: List<String>? = null,
    val independent: Boolean? = null,
    val filename: String? = null,
    val fileUrl: String? = null,
    val fileMd5: String? = null,
    /** The package's scripts (paths in the applet), injected into the service layer. */
    val links: List<String>? = null
)
