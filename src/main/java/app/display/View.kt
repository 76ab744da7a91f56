/*
 * Helpers that locate a view relative to a chosen ancestor, report the caret line, and count text
 * lines by laying the text out at a given width. A view can also hold one remembered delayed
 * runnable in a view tag. Posting or cancelling always removes the earlier pending runnable first.
 */
package app.display

import android.annotation.TargetApi
import android.graphics.Point
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.Px
import app.ids.ViewIds

/**
 * Adds each view's top while walking up the parent chain, stopping at the parent whose id matches.
 * For example, top 10 in a parent at top 20, whose own parent matches, gives 30. If no ancestor
 * matches, the sum runs up to the root.
 */
fun View.getRelativeTopTo(@IdRes stystemParentId: Int): Int {
    val parent = this.parent
    return if (parent is View) {
        if (parent.id == stystemParentId) {
            top
        } else {
            top + parent.getRelativeTopTo(stystemParentId)
        }
    } else {
        top
    }
}

fun View.getRelativeLeftTo(@IdRes stystemParentId: Int): Int {
    val parent = this.parent
    return if (parent is View) {
        if (parent.id == stystemParentId) {
            left
        } else {
            left + parent.getRelativeLeftTo(stystemParentId)
        }
    } else {
        left
    }
}

/**
 * Returns the caret line counted from 1, or -1 when there is no selection or the layout has not
 * been built yet.
 */
fun TextView.getCursorLine(): Int {
    val index = this.selectionStart
    return if (index != -1) {
        this.layout?.getLineForOffset(index)?.let { it + 1 } ?: -1
    } else {
        -1
    }
}

/**
 * Subtracts the compound paddings so the text wraps at the text-area width. The result is capped
 * at maxLines unless that is -1; for example, 5 laid-out lines with maxLines 3 give 3.
 */
fun TextView.getTextLineCount(viewWidth: Int): Int {
    val width = viewWidth - this.compoundPaddingLeft - this.compoundPaddingRight
    val source = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> createBuilderLayout(width)
        else -> createStaticLayout(width)
    }
    val staticLayout = source.lineCount
    return if (this.maxLines != -1 && this.maxLines <= staticLayout) this.maxLines else staticLayout
}

private fun TextView.createStaticLayout(@Px width: Int): StaticLayout {
    return StaticLayout(
            text,
            0,
            text.length,
            paint,
            width,
            Layout.Alignment.ALIGN_NORMAL,
            lineSpacingMultiplier, // 行间距倍率
            lineSpacingExtra, // 行间距加成大小
            includeFontPadding, // 包含字体字高
            ellipsize,
            width)
}

@TargetApi(Build.VERSION_CODES.M)
private fun TextView.createBuilderLayout(@Px width: Int): StaticLayout {
    val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, width).apply {
        setAlignment(Layout.Alignment.ALIGN_NORMAL)
        setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
        setIncludePad(includeFontPadding)
        setBreakStrategy(breakStrategy)
        setHyphenationFrequency(hyphenationFrequency)
        // A maxLines of -1 is not usable as a cap here, so it becomes Integer.MAX_VALUE.
        setMaxLines(if (maxLines == -1) Integer.MAX_VALUE else maxLines)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(justificationMode)
        }
        // Ellipsis is applied only when the view has no key listener, that is, when it is not
        // editable.
        if (ellipsize != null && keyListener == null) {
            setEllipsize(ellipsize)
            setEllipsizedWidth(width)
        }
    }
    return builder.build()
}

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun View.getRelativePositionTo(@IdRes systemParentId: Int): Point {
    return Point(getRelativeLeftTo(systemParentId), getRelativeTopTo(systemParentId))
}

/**
 * Cancelling first keeps at most one remembered runnable pending per view.
 */
fun View.postDelayWithRemember(delayed: Long, callback: Runnable) {
    cancelRememberedPostDelayed()
    val r = Runnable {
        // The tag is cleared before the callback runs, so a callback that posts again keeps its
        // new tag.
        setTag(ViewIds.postDelayedRunnable, null)
        callback.run()
    }
    setTag(ViewIds.postDelayedRunnable, r)
    postDelayed(r, delayed)
}

fun View.cancelRememberedPostDelayed() {
    (getTag(ViewIds.postDelayedRunnable) as? Runnable)?.let { runnable ->
        removeCallbacks(runnable)
        setTag(ViewIds.postDelayedRunnable, null)
    }
}
