package com.syvonix.lib.applet.db.entity

/** A page's initial rendering data, kept under the MD5 of appId + "render-cache:" + path. */
data class RenderingCache(
    val id: String,
    val data: String?
)
