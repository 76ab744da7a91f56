/*
 * Shows a static or GIF image inside a CoverView and reports its pixel size. attachContent adds a
 * GifImageView that fills the cover. Each params update loads cover.coverParams.url through
 * ImageLoader, turning plain paths into local absolute paths first. The load callback reads the
 * file and chooses GIF or bitmap display. Then, on the UI thread, it resizes the image view, swaps
 * its content and passes the size to CoverView.notifySizeChanged; a failed load shrinks the view
 * to zero and reports 0 by 0.
 */
package cover

import android.content.Context
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import app.display.BitmapDecoder
import app.display.UiThreadUtils
import app.display.orZero
import app.util.DataUriUtils
import app.util.FileUtil
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.GifImageView
import com.syvonix.lib.applet.main.FinAppContextProvider
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import java.io.File

internal class CoverImageAdapter(
    context: Context,
    coverImage: CoverView
) : CoverAdapter(context, coverImage, coverImage) {

    /**
     * FIT_XY stretches the image to the cover's bounds regardless of aspect ratio.
     */
    private val imageView by lazy {
        GifImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    /**
     * Kept as CoverView because the inherited cover is typed Cover<out CoverAdapter>, which has no
     * notifySizeChanged.
     */
    private val coverImage = coverImage
    /**
     * Lazy, so the context only has to be a FinAppContextProvider once a local path is first
     * resolved.
     */
    private val appConfig by lazy { (context as FinAppContextProvider).getAppContext().getAppConfig() }

    override fun attachContent(contentView: FrameLayout) {
        contentView.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCoverParamsUpdated(coverParams: CoverParams) {
        // Without a URL, the current image stays as it is.
        var url = cover.coverParams.url ?: return
        // An http or https URL or a data URI is loaded unchanged; anything else, such as a
        // relative file name, is resolved by the app config.
        if (!URLUtil.isNetworkUrl(url) && !DataUriUtils.isDataUri(url)) {
            url = appConfig.getLocalFileAbsolutePath(context, url)
        }
        ImageLoader.get(context).load(url, object : FileCallback {
            override fun onLoadSuccess(r: File) {
                FinAppTrace.d("CoverImageAdapter", "onLoadSuccess $url")
                // The whole file is read so that the GIF check and setGif use the same bytes.
                val bytes = FileUtil.readFileBytes(r)
                if (FileUtil.isGif(bytes)) {
                    UiThreadUtils.runOnUiThread(context) {
                        resize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        imageView.setImageBitmap(null)
                        imageView.setGif(bytes)
                        imageView.b()
                        coverImage.notifySizeChanged(imageView.gifWidth, imageView.gifHeight)
                    }
                } else {
                    try {
                        // Decoded before switching to the UI thread; if decoding throws, the trace
                        // is printed and the view is left unchanged. A null bitmap reports a size
                        // of 0 by 0.
                        val bitmap = BitmapDecoder.decodeFile(r, null)
                        UiThreadUtils.runOnUiThread(context) {
                            resize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            imageView.a()
                            imageView.setImageBitmap(bitmap)
                            coverImage.notifySizeChanged(bitmap?.width.orZero(), bitmap?.height.orZero())
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }

            override fun onLoadFailure() {
                FinAppTrace.d("CoverImageAdapter", "onLoadFailure $url")
                UiThreadUtils.runOnUiThread(context) {
                    resize(0, 0)
                    imageView.setImageBitmap(null)
                    imageView.a()
                    coverImage.notifySizeChanged(0, 0)
                }
            }
        })
    }

    /**
     * Edits the image view's existing layout params in place, so it relies on attachContent having
     * already added the view; it does not call requestLayout itself.
     */
    private fun resize(width: Int, height: Int) {
        imageView.layoutParams.apply {
            this.width = width
            this.height = height
        }
    }

}
