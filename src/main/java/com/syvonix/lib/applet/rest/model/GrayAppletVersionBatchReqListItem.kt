package com.syvonix.lib.applet.rest.model

/** One applet of a batch gray-release request, with its own version configs. */
data class GrayAppletVersionBatchReqListItem(
    val appId: String,
    val versionConfig: List<GrayAppletVersionConfig>
)
