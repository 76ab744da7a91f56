package com.syvonix.lib.applet.rest.model

import app.util.RequestSigner

/**
 * Body of runtime/gray-release/app: the release of [appId] that the gray rules pick for these
 * version configs.
 */
data class GrayAppletVersionReq(
    val appId: String,
    val versionConfig: List<GrayAppletVersionConfig>,
    val exp: Exp
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = RequestSigner.sign(
            sdkSecret, encryptionType,
            "appId=$appId", "timestamp=$timestamp", "uuid=$uuid"
        )
    }

    /**
     * The signature of the encrypted variant. It also covers the JSON of exp and versionConfig, so
     * the gray inputs cannot be changed on the way.
     */
    fun generateSignV2(sdkSecret: String, encryptionType: String) {
        sign = RequestSigner.sign(
            sdkSecret, encryptionType,
            "appId=$appId", "exp=${jsonOf(exp)}", "timestamp=$timestamp", "uuid=$uuid",
            "versionConfig=${jsonOf(versionConfig)}"
        )
    }
}
