package com.syvonix.lib.applet.db.entity

/**
 * A certificate the organisation [organId] pins for [domain]. Stored encoded as the server sent
 * it; the copy handed to the container holds the decoded text.
 */
data class DomainCrt(
    val organId: String,
    var domain: String,
    var crt: String,
    val expired: Boolean
) {

    /** A separate copy whose domain and crt can be rewritten without touching this record. */
    fun deepCopy(): DomainCrt = copy()
}
