package com.syvonix.lib.applet.model

import android.net.Uri

/** A chosen or captured media file, by content uri and/or file path. */
data class FileInfo(
    val uri: Uri?,
    val path: String?
)
