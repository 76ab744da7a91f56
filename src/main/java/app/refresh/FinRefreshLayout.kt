package app.refresh

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * Pull-down refresh: while enabled, a downward drag pulls the content down and shows the header
 * above it; let go past the header's height, it refreshes (the listener is told) until
 * finishRefresh.
 */
class FinRefreshLayout(context: Context) : FrameLayout(context) {

    interface OnRefreshListener {
        /**
         * manual is true for a user's pull, and for autoRefresh(true).
         */
        fun onRefresh(manual: Boolean)
    }

    private var listener: OnRefreshListener? = null

    private var header: RefreshHeader? = null

    private var content: View? = null

    private var refreshing = false

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private var downY = 0f

    private var dragging = false

    fun setOnRefreshListener(listener: OnRefreshListener) {
        this.listener = listener
    }

    fun setHeader(header: RefreshHeader) {
        this.header = header
        val view = header as View
        addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        view.visibility = View.INVISIBLE
    }

    fun getHeader() = header

    fun setContent(content: View) {
        this.content = content
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun isRefreshing() = refreshing

    private val headerHeight: Int
        get() = (header as? View)?.height ?: 0

    private fun pullTo(distance: Int) {
        val view = header as? View ?: return
        view.visibility = if (distance > 0) View.VISIBLE else View.INVISIBLE
        view.translationY = (distance - headerHeight).toFloat()
        content?.translationY = distance.toFloat()
        header?.onPull(distance, headerHeight.coerceAtLeast(1))
    }

    private fun startRefresh(manual: Boolean) {
        refreshing = true
        pullTo(headerHeight)
        header?.onRefreshing()
        listener?.onRefresh(manual)
    }

    fun autoRefresh(manual: Boolean) {
        if (!refreshing) {
            startRefresh(manual)
        }
    }

    fun finishRefresh() {
        refreshing = false
        header?.onFinish()
        pullTo(0)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || refreshing) {
            return false
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> dragging = ev.y - downY > touchSlop
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!dragging) {
            return super.onTouchEvent(event)
        }
        // The content follows half the finger's travel.
        val distance = ((event.y - downY) / 2).toInt().coerceAtLeast(0)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> pullTo(distance)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                if (distance >= headerHeight && headerHeight > 0) startRefresh(true) else pullTo(0)
            }
        }
        return true
    }
}
