package com.syvonix.lib.applet.rest.model

/**
 * The domains an applet may reach. Each list holds URL prefixes; the service lists are per request
 * kind, the whitelist applies to all kinds (the entry ".*" allows everything), and the blacklist
 * is checked first.
 */
data class AppRuntimeDomain(
    val business: Business? = null,
    val service: Service? = null,
    val whitelist: Whitelist? = null,
    val blacklist: Blacklist? = null
) {

    /** Domains the web-view component may open. */
    data class Business(val domains: List<String>? = null)

    data class Service(
        val download: List<String>? = null,
        val request: List<String>? = null,
        val socket: List<String>? = null,
        val upload: List<String>? = null
    )

    data class Whitelist(val domains: List<String>? = null)

    data class Blacklist(val domains: List<String>? = null)
}
