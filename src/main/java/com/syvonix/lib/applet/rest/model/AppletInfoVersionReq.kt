package com.syvonix.lib.applet.rest.model

import app.util.RequestSigner

/** Body of runtime/app/version/info: one given version of an applet, for the given user. */
data class AppletInfoVersionReq(
    val appId: String,
    val appVersion: Int,
    val userId: String?
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = RequestSigner.sign(
            sdkSecret, encryptionType,
            "appId=$appId", "appVersion=$appVersion", "timestamp=$timestamp",
            "userId=${userId.orEmpty()}", "uuid=$uuid"
        )
    }
}
