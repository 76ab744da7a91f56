package app.swipeback

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper

/**
 * A page the user drags off to the right from its left edge. A drag let go past a third of the
 * width, or flung, carries the content off and tells the listeners; a shorter one springs back.
 */
open class SwipeBackLayout(context: Context) : FrameLayout(context) {

    /**
     * Lets the page take a finished swipe for something of its own instead of being left.
     */
    interface SwipeBackInterceptCallback {
        fun shouldInterceptSwipeBack(): Boolean

        fun onSwipeBackIntercepted()
    }

    fun interface SwipeListener {
        fun onSwipedBack()
    }

    private var contentView: View? = null

    private var enableGesture = true

    private var interceptCallback: SwipeBackInterceptCallback? = null

    private val listeners = mutableListOf<SwipeListener>()

    private val dragHelper = ViewDragHelper.create(this, DragCallback()).apply {
        setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT)
    }

    fun setSwipeBackInterceptCallback(callback: SwipeBackInterceptCallback?) {
        interceptCallback = callback
    }

    /**
     * The child that follows the finger.
     */
    fun setContentView(view: View) {
        contentView = view
    }

    fun addListener(listener: SwipeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: SwipeListener?) {
        listeners.remove(listener)
    }

    open fun canSwipeBack(): Boolean = enableGesture

    open fun isRootPage(): Boolean = false

    open fun setEnableGesture(enableGesture: Boolean) {
        this.enableGesture = enableGesture
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!canSwipeBack()) {
            dragHelper.cancel()
            return false
        }
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!canSwipeBack()) {
            return super.onTouchEvent(event)
        }
        dragHelper.processTouchEvent(event)
        return true
    }

    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    private inner class DragCallback : ViewDragHelper.Callback() {

        override fun tryCaptureView(child: View, pointerId: Int): Boolean =
            child == contentView && dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId)

        override fun getViewHorizontalDragRange(child: View): Int = width

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int =
            left.coerceIn(0, width)

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            var leave = releasedChild.left > width / 3 || xvel > dragHelper.minVelocity * 10
            if (leave && interceptCallback?.shouldInterceptSwipeBack() == true) {
                interceptCallback?.onSwipeBackIntercepted()
                leave = false
            }
            dragHelper.settleCapturedViewAt(if (leave) width else 0, 0)
            invalidate()
        }

        override fun onViewDragStateChanged(state: Int) {
            val content = contentView ?: return
            if (state == ViewDragHelper.STATE_IDLE && width > 0 && content.left >= width) {
                listeners.toList().forEach { it.onSwipedBack() }
                // Back in place, for when the page stays (an applet closed to the background).
                ViewCompat.offsetLeftAndRight(content, -content.left)
            }
        }
    }
}
