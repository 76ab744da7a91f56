package com.syvonix.lib.applet.modules.imageloader

import java.io.File

/** Result of [ImageLoader.load]: the image as a local file, or a failure. */
interface FileCallback {
    fun onLoadSuccess(r: File)
    fun onLoadFailure()
}
