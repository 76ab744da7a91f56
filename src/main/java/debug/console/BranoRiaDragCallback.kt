/*
 * Constrains drags of the console button. Only the button can be captured, and each move is
 * clamped against the owner's size, margins and last stored position. The new spot is written into
 * the button's layout params so it survives relayout.
 */
package debug.console

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper
import kotlin.math.max
import kotlin.math.min

internal class BranoRiaDragCallback(private val owner: BranoRiaButtonView) :
    ViewDragHelper.Callback() {

    override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
        val right = owner.width - child.width
        // Example: the button may overhang each side by edgeMargin, so owner width 1080, button
        // width 318 and edgeMargin 31 allow left from -31 to 793.
        return max(-owner.edgeMargin, min(left, right + owner.edgeMargin))
    }

    override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
        val bottom =
            owner.height - child.height - max(owner.lastY - owner.edgeMargin, owner.bottomMargin)
        return max(-owner.edgeMargin + owner.lastX, min(top, bottom))
    }

    override fun onViewPositionChanged(
        changedView: View,
        left: Int,
        top: Int,
        dx: Int,
        dy: Int
    ) {
        if (changedView != owner.branoRiaBtn) {
            return
        }
        (owner.branoRiaBtn.layoutParams as FrameLayout.LayoutParams).apply {
            gravity = Gravity.BOTTOM
            leftMargin = owner.branoRiaBtn.left
            bottomMargin = owner.height - owner.branoRiaBtn.bottom
        }
    }

    override fun tryCaptureView(child: View, pointerId: Int): Boolean {
        return child == owner.branoRiaBtn
    }

    override fun getViewHorizontalDragRange(child: View): Int {
        // A non-zero range lets ViewDragHelper treat moves on this axis as drags.
        return 1
    }

    override fun getViewVerticalDragRange(child: View): Int {
        return 1
    }
}
