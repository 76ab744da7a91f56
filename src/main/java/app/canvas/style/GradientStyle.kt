/*
 * Builds an Android linear or radial gradient shader from the stops and positions arrays the
 * factory passes in, then sets it as the paint's fill or stroke shader. The shader is created on
 * the first apply call and reused by every later one. Both applyToFill and applyToStroke therefore
 * run ensureShader before reading gradient.
 */
package app.canvas.style

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import app.display.JsonUtils
import app.drawing.Canvas2DContext
import app.drawing.CanvasPaint
import org.json.JSONArray

/**
 * 渐变样式。
 */
class GradientStyle(
    canvasContext: Canvas2DContext,
    type: String,
    private val positions: JSONArray,
    private val stops: JSONArray
) : CanvasStyle(canvasContext, type) {

    private lateinit var gradient: Shader

    private fun ensureShader(context: Context) {
        // Once built, the shader is kept, so later changes to the JSON arrays have no effect.
        if (::gradient.isInitialized) return
        when (type) {
            "linear" -> {
                // Each stop is an array of an offset and a colour array, split into parallel
                // offset and colour arrays of equal length, as the gradient constructors require.
                // For stops [[0,c0],[1,c1]], inf is [0.0, 1.0] and inc holds the two packed
                // colours.
                val infLen = stops.length()
                val inf = FloatArray(infLen)
                val inc = IntArray(infLen)
                for (i in 0 until infLen) {
                    val si = stops.getJSONArray(i)
                    inf[i] = si.getDouble(0).toFloat()
                    val sic = si.getJSONArray(1)
                    // Index 3 of the colour array feeds the alpha argument, and indices 0 to 2
                    // feed red, green and blue.
                    inc[i] = Color.argb(
                        JsonUtils.getColorChannel(sic, 3),
                        JsonUtils.getColorChannel(sic, 0),
                        JsonUtils.getColorChannel(sic, 1),
                        JsonUtils.getColorChannel(sic, 2)
                    )
                }
                // Positions hold x0, y0, x1, y1 of the gradient line; outside that span the
                // end colours extend.
                gradient = LinearGradient(
                    positions.getDouble(0).toFloat(),
                    positions.getDouble(1).toFloat(),
                    positions.getDouble(2).toFloat(),
                    positions.getDouble(3).toFloat(),
                    inc,
                    inf,
                    Shader.TileMode.CLAMP
                )
            }
            "radial" -> {
                val infLen = stops.length()
                val inf = FloatArray(infLen)
                val inc = IntArray(infLen)
                for (i in 0 until infLen) {
                    val si = stops.getJSONArray(i)
                    inf[i] = si.getDouble(0).toFloat()
                    val sic = si.getJSONArray(1)
                    inc[i] = Color.argb(
                        JsonUtils.getColorChannel(sic, 3),
                        JsonUtils.getColorChannel(sic, 0),
                        JsonUtils.getColorChannel(sic, 1),
                        JsonUtils.getColorChannel(sic, 2)
                    )
                }
                positions.length()
                // The first three positions become the centre x, centre y and radius; CLAMP
                // extends the outermost stop colours beyond that radius.
                val startX = positions.getDouble(0).toFloat()
                val startY = positions.getDouble(1).toFloat()
                val startR = positions.getDouble(2).toFloat()
                gradient = RadialGradient(startX, startY, startR, inc, inf, Shader.TileMode.CLAMP)
            }
            else -> {
                // The factory routes only linear and radial here, and any other type string fails
                // on the first apply call rather than at construction.
                throw IllegalArgumentException("Create GradientStyle($type, $positions, $stops) error, unknown type($type).")
            }
        }
    }

    override fun recycle() {
    }

    override fun applyToFill(context: Context, paint: CanvasPaint) {
        ensureShader(context)
        paint.setFillShader(gradient)
    }

    override fun applyToStroke(context: Context, paint: CanvasPaint) {
        ensureShader(context)
        paint.setStrokeShader(gradient)
    }
}
