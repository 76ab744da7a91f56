package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** A [FileCallback] that receives the loaded image decoded; a file that does not decode fails. */
interface BitmapCallback : FileCallback {

    fun onLoadSuccess(bitmap: Bitmap)

    override fun onLoadSuccess(r: File) {
        val bitmap = BitmapFactory.decodeFile(r.path)
        if (bitmap != null) onLoadSuccess(bitmap) else onLoadFailure()
    }
}
