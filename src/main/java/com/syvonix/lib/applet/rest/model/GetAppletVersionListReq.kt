package com.syvonix.lib.applet.rest.model

import app.util.RequestSigner

/** Body of runtime/manage/ver-list: the versions of [appId] the user in [exp] manages. */
data class GetAppletVersionListReq(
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
