/*
 * Wraps a CanvasPaint as a shader callback that installs each given Shader as its stroke shader.
 */
package app.canvas.style

import android.graphics.Shader
import app.drawing.CanvasPaint

internal class StrokeShaderSetter(private val paint: CanvasPaint) : (Shader) -> Unit {

    override fun invoke(placeholder: Shader) {
        paint.setStrokeShader(placeholder)
    }

}
