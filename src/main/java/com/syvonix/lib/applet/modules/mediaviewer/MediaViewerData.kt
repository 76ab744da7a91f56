package com.syvonix.lib.applet.modules.mediaviewer

import java.io.Serializable

/**
 * One page of [MediaViewerActivity]: an image (type 1) or a video (type 2) by web url or local
 * path. [showMenu] lets a long press on an image offer to save it.
 */
data class MediaViewerData(
    val type: Int,
    val url: String,
    val poster: String? = null,
    val showMenu: Boolean = true
) : Serializable {
    constructor(type: Int, url: String, showMenu: Boolean) : this(type, url, null, showMenu)
}
