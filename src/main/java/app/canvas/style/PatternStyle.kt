package app.canvas.style

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Shader
import android.os.Build
import app.drawing.Canvas2DContext
import app.drawing.CanvasPaint
import com.syvonix.lib.applet.main.FinAppContextProvider

/**
 * Pattern style: the image (a path in the applet) tiled as "repeat", "repeat-x", "repeat-y" or
 * "no-repeat". An image that does not decode leaves the paint unchanged.
 */
class PatternStyle(
    canvasContext: Canvas2DContext,
    type: String,
    private val image: String,
    private val repetition: String
) : CanvasStyle(canvasContext, type) {

    private var bitmap: Bitmap? = null
    private var shader: Shader? = null

    private fun ensureShader(context: Context): Shader? {
        if (shader == null) {
            val path = (context as FinAppContextProvider).appContext.appConfig.getLocalFileAbsolutePath(context, image)
            val decoded = BitmapFactory.decodeFile(path) ?: return null
            val none = if (Build.VERSION.SDK_INT >= 31) Shader.TileMode.DECAL else Shader.TileMode.CLAMP
            bitmap = decoded
            shader = BitmapShader(
                decoded,
                if (repetition == "repeat" || repetition == "repeat-x") Shader.TileMode.REPEAT else none,
                if (repetition == "repeat" || repetition == "repeat-y") Shader.TileMode.REPEAT else none
            )
        }
        return shader
    }

    override fun recycle() {
        bitmap?.recycle()
        bitmap = null
        shader = null
    }

    override fun applyToFill(context: Context, paint: CanvasPaint) {
        ensureShader(context)?.let { paint.setFillShader(it) }
    }

    override fun applyToStroke(context: Context, paint: CanvasPaint) {
        ensureShader(context)?.let { paint.setStrokeShader(it) }
    }
}
