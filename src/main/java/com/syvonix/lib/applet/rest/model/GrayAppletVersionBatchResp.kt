package com.syvonix.lib.applet.rest.model

/** Reply of runtime/gray-release/batch/app: the applets the server found. */
data class GrayAppletVersionBatchResp(
    val succDataList: List<FinStoreApp>? = null
)
