/*
 * Provides an offscreen Android Canvas that draws into its own ARGB_8888 bitmap and acts as a
 * CanvasHost backed by an OffscreenContext. On flush the canvas is cleared, the context redraws
 * onto it through iDraw, and a helper is then asked to refresh a preview view. getBitmap hands out
 * Bitmap.createBitmap of the drawing bitmap rather than the field itself. The Context is held only
 * weakly, so getContext fails once it has been reclaimed.
 */
package app.canvas.offscreen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import app.canvas.CanvasHost
import app.display.dp2pixels
import app.drawing.clear
import java.lang.ref.WeakReference

class OffscreenCanvas(
    private val canvasId: String,
    context: Context,
    width: Int,
    height: Int,
) : Canvas(), CanvasHost {

    /**
     * Held weakly so that the canvas does not keep an Activity alive; getContext turns a cleared
     * reference into an exception.
     */
    private val contextRef = WeakReference(context)
    private val canvasContext = OffscreenContext(this)
    // Pixels at the screen's density, as a page canvas has, since the context draws scaled by it.
    private val drawingBitmap = Bitmap.createBitmap(width.dp2pixels(context), height.dp2pixels(context), Bitmap.Config.ARGB_8888)

    init {
        // Binds this Canvas to drawingBitmap so that every drawing call on it lands in that
        // bitmap. The init block runs after the property initializers above, so the bitmap already
        // exists here.
        setBitmap(drawingBitmap)
        OffscreenDisplayHelper.setEnabled(false)
        // The preview can only be shown when context is an Activity.
        (context as? Activity)?.let { OffscreenDisplayHelper.showDisplay(it) }
    }

    override fun getCanvasContext(): OffscreenContext {
        return canvasContext
    }

    override fun getBitmap(): Bitmap {
        return Bitmap.createBitmap(drawingBitmap)
    }

    override fun getCanvasId(): String {
        return canvasId
    }

    override fun getContext(): Context {
        return contextRef.get() ?: throw IllegalStateException("Do not use a destroyed Canvas")
    }

    /**
     * The context redraws only after clear(), and the preview is refreshed last, so it shows the
     * finished frame.
     */
    override fun flush() {
        clear()
        canvasContext.iDraw(this)
        OffscreenDisplayHelper.hideDisplay(canvasContext)
    }

    companion object

    /**
     * Manages at most one preview ImageView per window, found by its tag in the decor view. Both
     * showDisplay and hideDisplay return at once while isEnabled is false, so neither of them
     * touches any view.
     */
    private object OffscreenDisplayHelper {

        fun setEnabled(value: Boolean) {
        }

        // The on-screen preview of offscreen canvases is always switched off.
        private val isEnabled
            get() = false

        private fun findDisplayView(activity: Activity): ImageView? {
            val decorView = activity.window.decorView
            // Returns null when no preview has been added to this window yet.
            return decorView.findViewWithTag<ImageView>("FIN_OFFSCREEN_CANVAS_DISPLAY_TAG")
        }

        private fun hasDisplayView(activity: Activity): Boolean {
            return findDisplayView(activity) != null
        }

        fun showDisplay(activity: Activity) {
            if (!isEnabled) {
                return
            }
            // An existing tagged view is reused, so repeated canvases never stack several
            // previews.
            if (hasDisplayView(activity)) {
                return
            }

            val imageView = ImageView(activity)
            imageView.tag = "FIN_OFFSCREEN_CANVAS_DISPLAY_TAG"
            // Gives the preview a light gray dashed outline whose stroke width, dash length and
            // gap are all sized from dp values.
            imageView.background = GradientDrawable().apply {
                val stroke = 1.dp2pixels(imageView.context)
                val dashWidth = 4.dp2pixels(imageView.context).toFloat()
                val dashGap = 2.dp2pixels(imageView.context).toFloat()
                setStroke(stroke, Color.LTGRAY, dashWidth, dashGap)
            }

            // The view is centred and wraps its content, so it floats over the activity's own
            // layout.
            val decorView = activity.window.decorView as FrameLayout
            decorView.addView(imageView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }

        fun hideDisplay(context: OffscreenContext) {
            if (!isEnabled) {
                return
            }

            // Despite the name, this puts the canvas's current drawing bitmap into the preview
            // view when one exists.
            val activity = context.context as Activity
            if (!hasDisplayView(activity)) {
                return
            }

            val imageView = findDisplayView(activity)
            if (imageView != null) {
                imageView.setImageBitmap(
                    (context.iCanvas as OffscreenCanvas).drawingBitmap
                )
            }
        }

    }

}
