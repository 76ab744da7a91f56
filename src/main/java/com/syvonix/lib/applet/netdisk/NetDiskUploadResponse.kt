/*
 * Server reply to a net disk upload: its origin id and stored path.
 */
package com.syvonix.lib.applet.netdisk

data class NetDiskUploadResponse(
        val originId: String,
        val path: String
)
