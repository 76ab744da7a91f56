/*
 * Wraps a CanvasPaint as a shader callback that installs each given Shader as its fill shader.
 */
package app.canvas.style

import android.graphics.Shader
import app.drawing.CanvasPaint

internal class FillShaderSetter(private val paint: CanvasPaint) : (Shader) -> Unit {

    override fun invoke(placeholder: Shader) {
        paint.setFillShader(placeholder)
    }

}
