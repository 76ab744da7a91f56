package com.syvonix.lib.applet.sdk.model

/**
 * One performance entry, in the form the applet's JS reports it (entryType and name, e.g.
 * "navigation"/"route"). Times are epoch ms; a traced event gets its duration when its end is
 * paired with its start. Each entry equals only itself, so two pending starts of one name stay apart.
 */
class Performance(
    var entryType: String = "",
    var name: String = ""
) {
    /** Tells apart traced events of the same entryType and name, e.g. the page path. */
    var tag: String? = null
    var startTime: Long? = null
    var duration: Long? = null
    var navigationType: String? = null
    var navigationStart: Long? = null
    var path: String? = null
    var pageId: Int? = null
    var referrerPageId: Int? = null
    var referrerPath: String? = null
}
