/*
 * Keeps canvas-style drawing state on top of an Android Paint: separate fill and stroke colour or
 * shader, a global alpha, font style, weight and family, and a text baseline. Setters only record
 * values, and the state reaches the real Paint when applyFill, applyStroke or applyFillAndStroke
 * is called, so callers set state first and call an apply method right before each draw. Font
 * setters rebuild the cached typeface at once. reset and set keep this extra state in step with
 * the base Paint.
 */
package app.drawing

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import com.syvonix.lib.applet.client.FinAppTrace
import kotlin.math.roundToInt

class CanvasPaint : Paint() {

    /**
     * When set, this shader is used instead of fillColor; setFillColor clears it.
     */
    private var fillShader: Shader? = null
    private var fillColor: Int = Color.BLACK
    private var strokeShader: Shader? = null
    private var strokeColor: Int = Color.BLACK
    /**
     * Global alpha from 0 to 255, combined by applyAlpha with the alpha of each plain colour.
     */
    private var alpha = 255
    private var fontStyle = "normal"
    private var fontWeight = "normal"
    private var fontFamily = "sans-serif"
    /**
     * Cached result of resolveTypeface, rebuilt by each of the three font setters.
     */
    private var typeface: Typeface = Typeface.DEFAULT
    private var baseline = "normal"

    /**
     * Only the exact string "bold" counts, so any other weight gives a regular face.
     */
    private val isBold: Boolean
        get() = fontWeight == "bold"

    /**
     * The same two defaults are set again in reset, after super.reset clears them.
     */
    init {
        isAntiAlias = true
        strokeWidth = 1.4f
    }

    /**
     * Returns an alpha, not a colour: the global alpha fraction times the colour's own alpha, so
     * global 128 and colour alpha 128 give 64.25, which rounds to 64, and the result is kept
     * within 0 to 255.
     */
    private fun applyAlpha(color: Int): Int {
        val colorAlpha = Color.alpha(color)
        var ret = ((alpha / 255f) * colorAlpha).roundToInt()
        ret = Math.max(Color.TRANSPARENT, ret)
        return Math.min(255, ret)
    }

    private fun resolveTypeface(): Typeface {
        // Any family other than "serif" or "monospace" falls back to sans-serif.
        val family = when (fontFamily) {
            "serif" -> Typeface.SERIF
            "monospace" -> Typeface.MONOSPACE
            "sans-serif" -> Typeface.SANS_SERIF
            else -> Typeface.SANS_SERIF
        }
        return when (fontStyle) {
            "italic" -> Typeface.create(family, if (isBold) Typeface.BOLD_ITALIC else Typeface.ITALIC)
            else -> Typeface.create(family, if (isBold) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    // Converts a y for the configured text baseline into the y drawText expects.
    fun getTextBaselineY(y: Float): Float {
        // Logs the current font metrics on every call, before the adjustment is computed.
        FinAppTrace.d(
            "MyPaint", "getTextBaselineYOf(" +
                    "leading=${fontMetrics.leading}, " +
                    "top=${fontMetrics.top}, " +
                    "ascent=${fontMetrics.ascent}, " +
                    "descent=${fontMetrics.descent}, " +
                    "bottom=${fontMetrics.bottom}) "
        )
        // Font ascent is negative and descent positive, so "top" moves y down by the ascent's
        // size; with ascent -20 and descent 5, "middle" returns y + 7.5.
        return when (baseline) {
            "top" -> y - fontMetrics.ascent
            "bottom" -> y - fontMetrics.descent
            "middle" -> y - (fontMetrics.ascent + fontMetrics.descent) / 2

            "normal", "alphabetic" -> y
            "ideographic" -> y - fontMetrics.descent

            "hanging" -> y - fontMetrics.ascent
            else -> y
        }
    }

    fun applyFill(): CanvasPaint {
        style = Paint.Style.FILL
        // The colour is set before setAlpha because setting the colour also replaces the paint's
        // alpha.
        color = fillColor
        shader = fillShader
        setTypeface(typeface)
        // With a shader the global alpha is used as it is; with a plain colour it is combined with
        // that colour's alpha.
        setAlpha(if (fillShader != null) alpha else applyAlpha(fillColor))
        return this
    }

    fun setFillColor(color: Int) {
        fillShader = null
        fillColor = color
    }

    /**
     * Leaves fillColor untouched; the shader takes precedence in applyFill until setFillColor is
     * called.
     */
    fun setFillShader(fillShader: Shader) {
        this.fillShader = fillShader
    }

    fun setFontFamily(fontFamily: String) {
        this.fontFamily = fontFamily
        typeface = resolveTypeface()
    }

    /**
     * Keeps whatever colour and typeface the paint already holds, clears any shader and applies
     * the global alpha directly.
     */
    fun applyFillAndStroke(): CanvasPaint {
        style = Paint.Style.FILL_AND_STROKE
        shader = null
        setAlpha(alpha)
        return this
    }

    /**
     * Only stored here; it takes effect at the next apply call.
     */
    fun setGlobalAlpha(alpha: Int) {
        this.alpha = alpha
    }

    fun setStrokeShader(shader: Shader) {
        strokeShader = shader
    }

    fun setFontStyle(fontStyle: String) {
        this.fontStyle = fontStyle
        typeface = resolveTypeface()
    }

    fun applyStroke(): CanvasPaint {
        style = Paint.Style.STROKE
        color = strokeColor
        shader = strokeShader
        setTypeface(typeface)
        setAlpha(if (strokeShader != null) alpha else applyAlpha(strokeColor))
        return this
    }

    fun setStrokeColor(color: Int) {
        strokeShader = null
        strokeColor = color
    }

    fun setFontWeight(fontWeight: String) {
        this.fontWeight = fontWeight
        typeface = resolveTypeface()
    }

    fun setBaseline(baseline: String) {
        this.baseline = baseline
    }

    /**
     * Restores every extra field to the same defaults the object starts with.
     */
    override fun reset() {
        super.reset()
        isAntiAlias = true
        strokeWidth = 1.4f

        fillShader = null
        fillColor = Color.BLACK
        alpha = 255

        strokeShader = null
        strokeColor = Color.BLACK

        fontStyle = "normal"
        fontWeight = "normal"
        fontFamily = "sans-serif"
        typeface = Typeface.DEFAULT
        baseline = "normal"
    }

    override fun set(paint: Paint?) {
        super.set(paint)
        // The extra state is copied only from another CanvasPaint; for a plain Paint only the base
        // state is copied, and these fields keep their current values.
        if (paint != null && paint is CanvasPaint) {
            fillShader = paint.fillShader
            fillColor = paint.fillColor
            strokeShader = paint.strokeShader
            strokeColor = paint.strokeColor
            alpha = paint.alpha
            fontStyle = paint.fontStyle
            fontWeight = paint.fontWeight
            fontFamily = paint.fontFamily
            typeface = paint.typeface
            baseline = paint.baseline
        }
    }
}
