package com.syvonix.lib.applet.rest.model

import app.util.RequestSigner

/** Body of runtime/gray-release/batch/app: the gray-release pick for several applets at once. */
data class GrayAppletVersionBatchReq(
    val appList: List<GrayAppletVersionBatchReqListItem>,
    val exp: Exp
) : BaseReq() {

    /**
     * The signature of the encrypted variant; besides timestamp and uuid it covers the JSON of
     * appList and exp.
     */
    fun generateSignV2(sdkSecret: String, encryptionType: String) {
        sign = RequestSigner.sign(
            sdkSecret, encryptionType,
            "appList=${jsonOf(appList)}", "exp=${jsonOf(exp)}", "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
