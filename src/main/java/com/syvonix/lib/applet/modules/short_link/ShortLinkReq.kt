/*
 * Short-link request whose signature covers the long link plus the timestamp and uuid it inherits
 * from BaseReq.
 */
package com.syvonix.lib.applet.modules.short_link

import com.syvonix.lib.applet.rest.model.BaseReq
import app.util.RequestSigner

data class ShortLinkReq(
    val lUrl : String
) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = RequestSigner.sign(sdkSecret, encryptionType, "lUrl=$lUrl", "timestamp=$timestamp", "uuid=$uuid")
    }
}
