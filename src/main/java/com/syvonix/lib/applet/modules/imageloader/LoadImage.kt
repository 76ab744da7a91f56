package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

/** Shows the image at url in imageView once [ImageLoader] has it; a failed load leaves the view as is. */
fun Context.loadImage(imageView: ImageView, url: String?) {
    ImageLoader.get(this).load(url, object : BitmapCallback {
        override fun onLoadSuccess(bitmap: Bitmap) {
            imageView.post { imageView.setImageBitmap(bitmap) }
        }

        override fun onLoadFailure() {
        }
    })
}
