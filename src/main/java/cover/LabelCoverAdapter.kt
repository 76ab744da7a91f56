/*
 * Renders a cover's label as one TextView inside the cover's content view. The view is created
 * lazily on first use, either by attachContent or by onCoverParamsUpdated. On each params update,
 * text, wrapping, ellipsis, size, spacing, alignment, color and weight are copied from the label.
 * Line height is applied last: computeMaxLineHeight splits the cover's pixel height among the
 * lines the text needs at the cover's width, and the requested height is clamped to that share.
 */
package cover

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.ColorUtil
import app.display.NumberUtils
import app.display.getTextLineCount

internal class LabelCoverAdapter(
    context: Context,
    iCover: Cover<LabelCoverAdapter>,
    coverView: FrameLayout
) : CoverAdapter(context, iCover, coverView) {

    /**
     * Yields a TextView limited to one line. Later updates may lift that limit.
     */
    private class TextViewFactory(private val context: Context) : Function0<TextView> {
        override fun invoke(): TextView {
            return TextView(context).apply {
                setMaxLines(1)
            }
        }
    }

    /**
     * The lazy delegate defaults to synchronized, so the TextView is built once per adapter.
     */
    private val textViewLazy: kotlin.Lazy<TextView> = lazy(TextViewFactory(context))

    /**
     * Match_parent in both directions makes the text fill the cover.
     */
    override fun attachContent(contentView: FrameLayout) {
        contentView.addView(textView, FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Label data is read from cover.coverParams, not from the argument. A null label leaves the
     * view unchanged. Text and font size must be set before applyLineHeight, which measures lines
     * and font metrics.
     */
    override fun onCoverParamsUpdated(coverParams: CoverParams) {
        textView.setIncludeFontPadding(false)
        cover.coverParams.label?.let { label ->
            textView.text = label.content ?: ""
            // Only "nowrap" forces one line. Any other value, including null, allows unlimited
            // lines.
            if (label.whiteSpace == "nowrap") {
                textView.setSingleLine(true)
                textView.setMaxLines(1)
            } else {
                textView.setSingleLine(false)
                textView.setMaxLines(Int.MAX_VALUE)
            }
            if ("ellipsis" == label.lineBreak) {
                textView.ellipsize = TextUtils.TruncateAt.END
            } else {
                textView.ellipsize = null
            }
            textView.textSize = NumberUtils.orZero(label.fontSize).toFloat()
            // The setter takes sp but the getter returns pixels. A missing fontSize gives 0, which
            // skips the division. With letterSpacing 2 and a fontSize of 32, the result is 0.0625
            // em.
            if (textView.textSize > 0) {
                // letterSpacing is measured in ems, so it is divided by the text size
                val letterSpacing = NumberUtils.orZero(label.letterSpacing).toFloat() / NumberUtils.orZero(label.fontSize).toFloat()
                textView.letterSpacing = letterSpacing
            }
            // Gravity is applied both to the text within the view and to the view inside its
            // FrameLayout parent. The layout-params cast relies on the params created by
            // attachContent.
            val gravity: Int = alignToGravity(label.textAlign)
            textView.gravity = gravity
            (textView.getLayoutParams() as FrameLayout.LayoutParams).gravity = gravity

            textView.setTextColor(ColorUtil.parseColor(label.color))

            // Only the exact string "bold" gives bold. Every other value gives the default
            // typeface.
            if (label.fontWeight == "bold") {
                textView.typeface = Typeface.DEFAULT_BOLD
            } else {
                textView.typeface = Typeface.DEFAULT
            }
            applyLineHeight(label.lineHeight)
        }
    }

    /**
     * A null or unknown alignment falls back to START. "right" maps to END, which follows layout
     * direction.
     */
    private fun alignToGravity(align: String?): Int {
        return when (align) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.END
            "left" -> Gravity.START
            else -> Gravity.START
        }
    }

    private val textView: TextView
        get() = textViewLazy.value

    /**
     * Returns null when the cover is smaller than 1 px on either side, when the line count is
     * below 1, or when the result is negative. With a height of 100 px, no padding and 3 lines,
     * integer division gives 33 px.
     */
    private fun computeMaxLineHeight(): Int? {
        return cover.coverParams?.position?.let { pos ->
            val viewWidth = NumberUtils.dp2pixels(NumberUtils.orZero(pos.width), context)
            val viewHeight = NumberUtils.dp2pixels(NumberUtils.orZero(pos.height), context)
            if (viewWidth < 1 || viewHeight < 1) {
                null
            } else {
                val paddingTop = textView.paddingTop
                val paddingBottom = textView.paddingBottom
                val lineCount = textView.getTextLineCount(viewWidth)
                FinAppTrace.d("CoverViewAdapter", "getMaxLineHeight lineCount: $lineCount")
                if (lineCount < 1) {
                    null
                } else {
                    val lineHeight = (viewHeight - paddingTop - paddingBottom) / lineCount
                    if (lineHeight < 0) {
                        null
                    } else {
                        lineHeight
                    }
                }
            }
        }
    }

    /**
     * On API 28 and later, fallback line spacing is switched off, so glyphs from fallback fonts do
     * not enlarge lines beyond the spacing set here.
     */
    private fun applyLineHeight(lineHeight: Double?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            textView.isFallbackLineSpacing = false
        }

        // spacingExtra is only logged. The current multiplier is passed back unchanged to
        // setLineSpacing.
        val spacingExtra = textView.lineSpacingExtra
        val multiplier = textView.lineSpacingMultiplier
        // Returns the font's interline spacing in pixels at the text size already set.
        val fontHeight = textView.paint.getFontMetricsInt(null)
        // A null lineHeight becomes 0 px. Otherwise dp are converted to pixels and truncated to
        // Int.
        var newLineHeight: Int = NumberUtils.orZero(lineHeight?.let { NumberUtils.dp2pixels(it, context) }).toInt()
        // newLineHeight is passed as the alternative to a null maximum.
        val maxLineHeight = NumberUtils.orElse<Int>(computeMaxLineHeight(), newLineHeight)
        // For a target of 40 px and a maximum of 33 px, 33 px is used.
        if (newLineHeight > maxLineHeight) {
            // clamp to the height available for each line
            newLineHeight = maxLineHeight
        }
        FinAppTrace.d(
            "CoverViewAdapter",
            "newlineHeight: $newLineHeight, maxLineHeight: $maxLineHeight spacingExtra: $spacingExtra, lineSpacingMultiplier: $multiplier, fontHeight: $fontHeight"
        )
        // Only added spacing is applied. For a target of 40 px, multiplier 1 and font height 30,
        // 10 px is added. A smaller target resets the added spacing to 0.
        val delta = (newLineHeight - multiplier * fontHeight)
        if (delta > 0) {
            FinAppTrace.d("CoverViewAdapter", "setLineSpacing add: $delta, lineSpacingMultiplier: $multiplier")
            textView.setLineSpacing(delta, multiplier)
        } else {
            textView.setLineSpacing(0f, multiplier)
        }
    }

    companion object

}
