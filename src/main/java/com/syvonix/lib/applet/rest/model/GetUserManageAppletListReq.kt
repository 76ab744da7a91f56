package com.syvonix.lib.applet.rest.model

import app.util.RequestSigner

/**
 * Body of runtime/manage/app-list: the applets the user in [exp] manages, asked from the applet
 * [appId].
 */
data class GetUserManageAppletListReq(
    val appId: String,
    val exp: List<AppletInfoReqExt>
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = RequestSigner.sign(
            sdkSecret, encryptionType,
            "appId=$appId", "timestamp=$timestamp", "uuid=$uuid"
        )
    }
}
