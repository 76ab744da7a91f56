package com.syvonix.lib.applet.model

/**
 * What was last unzipped into an applet's directory, so a later sync can tell whether the archive
 * changed (version, type, md5) or the loading mode switched between whole archive and subpackages.
 */
data class FinAppUnzippedInfo(
    val appId: String?,
    val appType: String?,
    val appVersion: String?,
    val appMd5: String?,
    val isSubpackagesLoad: Boolean
)
