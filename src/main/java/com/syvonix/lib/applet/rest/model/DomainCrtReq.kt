package com.syvonix.lib.applet.rest.model

import app.util.RequestSigner

/**
 * Body of runtime/domain/crt: the certificates stored for an organisation, keyed by domain. The
 * reply carries the current list, encrypted.
 */
data class DomainCrtReq(
    val organId: String,
    val domains: Map<String, ValidateDomainCrtValue>?
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = RequestSigner.sign(
            sdkSecret, encryptionType,
            "organId=$organId", "timestamp=$timestamp", "uuid=$uuid"
        )
    }
}
