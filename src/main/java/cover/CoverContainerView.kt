/*
 * Provides a scrolling cover that holds child covers in a lazily created FrameLayout and is
 * positioned through a NoopCoverAdapter attached to the parent. When a TouchCallback is supplied,
 * every dispatched event is forwarded to it, moves are reported, and taps are detected.
 * ACTION_DOWN stores a copy of the event and marks a tap pending, a move of more than 10px or a
 * cancel clears the mark, and ACTION_UP reports the stored down event if the mark is still set.
 * ScrollView's own touch handling still runs and supplies the return value.
 */
package cover

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

internal class CoverContainerView(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0,
        val callback: TouchCallback? = null
) : ScrollView(context, attrs, defStyle), Cover<NoopCoverAdapter> {
    override lateinit var coverParams: CoverParams

    override var parentCover: Cover<out CoverAdapter>? = null

    override val coverAdapter: NoopCoverAdapter =
            NoopCoverAdapter(context, this, this)

    /**
     * Created on first access, which the secondary constructor causes when it adds the view as the
     * scroll content.
     */
    override val contentView: FrameLayout by lazy(ContentViewFactory(context))

    /**
     * Set on down and cleared by a large move or a cancel; it decides whether the up event reports
     * a tap.
     */
    private var touchPending = false
    /**
     * Holds a copy because the framework may reuse the event object that onTouchEvent receives.
     */
    private var downEvent: MotionEvent? = null

    /**
     * The parent becomes parentCover only when that FrameLayout also implements Cover.
     */
    constructor(context: Context, parent: FrameLayout, coverParams: CoverParams, callback: TouchCallback?) : this(context, null, 0, callback) {
        (parent as? Cover<*>)?.let {
            parentCover = it
        }
        this.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        coverAdapter.attach(parent, coverParams)
    }

    override fun applyParams(coverParams: CoverParams) {
        coverAdapter.updateLayout(coverParams)
    }

    override fun addChildCover(cover: Cover<out CoverAdapter>) {
        // Covers that are not Views are ignored.
        if (cover is View) {
            contentView.addView(cover, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * The callback is notified before children handle the event, so it also sees events that a
     * child consumes.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event != null){
            callback?.onDispatchTouch(this, event)
        }
        return super.dispatchTouchEvent(event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return when (callback) {
            null -> super.onTouchEvent(event)
            else -> {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        touchPending = true
                        downEvent?.recycle()
                        // The previous copy is recycled before a new one is obtained, so only one
                        // copy is held at a time.
                        downEvent = MotionEvent.obtain(event!!)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        callback?.onTouchMove(this, event!!)
                        // Moving more than 10px from the down position cancels the pending tap
                        downEvent?.let {
                            // For example, a down at (100,100) followed by a move to (105,112)
                            // gives a y difference of 12, which clears the pending tap.
                            if (abs(event.x - it.x) > 10 || abs(event.y - it.y) > 10) {
                                touchPending = false
                            }
                        } ?: run {
                            touchPending = false
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // The tap is reported with the stored down event, so the callback gets the
                        // press position rather than the release position.
                        if (touchPending && downEvent != null) {
                            callback?.onCoverTouch(this, downEvent!!)
                        }
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        touchPending = false
                    }
                }

                super.onTouchEvent(event)


            }
        }
    }

    interface TouchCallback : Cover.CoverTouchListener {
        fun onDispatchTouch(cover: Cover<out CoverAdapter>, event: MotionEvent)
        fun onTouchMove(cover: Cover<out CoverAdapter>, motionEvent: MotionEvent)
    }

    /**
     * Supplies the FrameLayout used as the initializer for the lazy contentView.
     */
    private class ContentViewFactory(private val context: Context) : () -> FrameLayout {

        override fun invoke(): FrameLayout {
            return FrameLayout(context)
        }
    }
}
