/*
 * Turns touches into tap reports and links one cover to its parent. It holds a single label cover
 * whose content is built by a LabelCoverAdapter. The secondary constructor links the parent, then
 * lets the adapter attach to it with the given params. While a touch listener is present,
 * onTouchEvent keeps a copy of the down event and passes it to the listener on release, but only
 * if the finger stayed within 10 px.
 */
package cover

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * Cover view that wraps a single label cover
 *
 * CoverView2 只会包装一个标签封面
 *
 *
 */
internal class CoverView2(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val callback: Cover.CoverTouchListener? = null
) : FrameLayout(context, attrs, defStyleAttr), Cover<LabelCoverAdapter> {

    /**
     * labelAdapter's initializer runs as part of the primary constructor, so it is ready before
     * this body uses it. The parent is recorded as parent cover only when it implements Cover.
     */
    constructor(context: Context, parent: FrameLayout, coverParams: CoverParams, src: Cover.CoverTouchListener?) : this(context, callback = src) {
        if (parent is Cover<*>) {
            setParentCover(parent as Cover<LabelCoverAdapter>)
        }
        labelAdapter.attach(parent, coverParams)
    }

    private val labelAdapter: LabelCoverAdapter = LabelCoverAdapter(context, this, this)

    override val contentView: FrameLayout
        get() = this

    /**
     * The position and label style of the cover
     *
     * 封面的位置和标签样式
     *
     */
    override lateinit var coverParams: CoverParams

    /**
     * Written only by setParentCover and exposed read-only through parentCover.
     */
    private var parentCoverRef: Cover<out CoverAdapter>? = null

    override val parentCover: Cover<out CoverAdapter>?
        get() = parentCoverRef

    /**
     * Stays true while the current touch still counts as a tap. downEvent is a private copy of the
     * last ACTION_DOWN.
     */
    private var swiping: Boolean = false
    private var downEvent: MotionEvent? = null

    /**
     * Layout work is left to the adapter.
     */
    override fun applyParams(coverParams: CoverParams) {
        labelAdapter.updateLayout(coverParams)
    }

    /**
     * Adds the given cover as a child view when it is a [View]
     *
     * 当封面是 [View] 时, 将其作为子视图添加
     * @param cover child cover
     */
    override fun addChildCover(cover: Cover<out CoverAdapter>) {
        // Covers that are not Views are silently ignored.
        if (cover is View) {
            addView(cover, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        }
    }

    override val coverAdapter: LabelCoverAdapter
        get() = labelAdapter

    fun getCallback(): Cover.CoverTouchListener? {
        return callback
    }

    fun setParentCover(parent: Cover<out CoverAdapter>?) {
        this.parentCoverRef = parent
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // With a listener, every event is consumed (true at 164), so the later MOVE and UP events
        // of the gesture keep arriving here.
        if (getCallback() != null) {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    swiping = true
                    // The previous copy is released before a new one is taken. obtain copies the
                    // event because the framework may reuse the instance it passes in.
                    downEvent?.recycle()
                    downEvent = MotionEvent.obtain(event!!)
                }
                // Say the finger goes down at (100,100). A move to (105,108) keeps the tap, while
                // a move to (112,100) is more than 10 px off on x and cancels it.
                MotionEvent.ACTION_MOVE -> {
                    if (downEvent == null) {
                        swiping = false
                    } else if (event == null) {
                        // ignore
                    } else if (Math.abs(event.x - downEvent!!.x) > 10 || Math.abs(event.y - downEvent!!.y) > 10) {
                        // diff too large
                        swiping = false
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    swiping = false
                }
                MotionEvent.ACTION_UP -> {
                    if (swiping && downEvent != null) {
                        // The listener gets the stored down event, so the reported coordinates are
                        // where the touch began.
                        getCallback()!!.onCoverTouch(this, downEvent!!)
                    }
                }
                else -> {
                    // ignore
                }
            }
            return true
        }
        // Without a listener, default FrameLayout handling applies.
        return super.onTouchEvent(event)
    }

}
