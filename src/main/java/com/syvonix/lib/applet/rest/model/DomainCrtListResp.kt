package com.syvonix.lib.applet.rest.model

/** The decrypted reply of runtime/domain/crt. A blank crt means the domain has none any more. */
data class DomainCrtListResp(
    val domains: List<Item>? = null
) {

    data class Item(
        val domain: String? = null,
        val crt: String? = null,
        val expired: Boolean? = null
    )
}
