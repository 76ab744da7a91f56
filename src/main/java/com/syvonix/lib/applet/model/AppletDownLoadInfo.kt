package com.syvonix.lib.applet.model

/**
 * The outcome of one applet of a batch download: whether its archive is now on the device, and
 * whether the store had a newer build than the one kept.
 */
data class AppletDownLoadInfo(
    val appId: String,
    val isDownloaded: Boolean,
    val isUpdated: Boolean
)
