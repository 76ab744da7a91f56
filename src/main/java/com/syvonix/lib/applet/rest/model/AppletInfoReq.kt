package com.syvonix.lib.applet.rest.model

import app.util.RequestSigner

/**
 * Body of runtime/build/app-info: asks for the build behind a QR code id ([sdkAppId]) in the state
 * [appState] (the applet type, e.g. "trial").
 */
data class AppletInfoReq(
    val apiUrl: String,
    val sdkAppId: String,
    val versionConfig: List<GrayAppletVersionConfig>,
    val exp: List<AppletInfoReqExt>,
    val appState: String
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = RequestSigner.sign(
            sdkSecret, encryptionType,
            "apiUrl=$apiUrl", "appState=$appState", "sdkAppId=$sdkAppId",
            "timestamp=$timestamp", "uuid=$uuid"
        )
    }
}
