/*
 * A FrameLayout that consumes touches and hides the soft keyboard once a finger moves vertically
 * more than 10 pixels from where it went down.
 */
package app.keyboard2

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.widget.FrameLayout
import app.util.KeyboardUtils
import kotlin.math.abs

class TouchDismissLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Null until the first ACTION_DOWN and never cleared afterwards.
     */
    private var touchStartY: Float? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            ACTION_DOWN -> {
                touchStartY = event.y
            }
            // For example, a down at y=100 followed by a move to y=112 is 12 past the start, so
            // hideKeyboard runs, and it runs again on each later event beyond the threshold.
            ACTION_MOVE, ACTION_UP, ACTION_CANCEL -> {
                touchStartY?.let { y ->
                    // 手指滑动超过阈值时收起键盘
                    if (abs(event.y - y) > 10) {
                        KeyboardUtils.hideKeyboard(context)
                    }
                }
            }
        }
        return true
    }
}
