/*
 * A FrameLayout cover that shows an image through its own CoverImageAdapter and reports taps to a
 * listener. The secondary constructor links it to a parent cover and attaches it, and applyParams
 * then sends later updates to updateLayout. With a callback set, the view consumes every touch. A
 * down followed by an up, with no more than 10 pixels of movement on either axis in between,
 * becomes one onCoverTouch call.
 */
package cover

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

internal class CoverView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val callback: Cover.CoverTouchListener? = null,
    private val sizeListener: SizeChangeListener? = null
) : FrameLayout(context, attrs, defStyleAttr),
    Cover<CoverImageAdapter> {


    override lateinit var coverParams: CoverParams
    override var parentCover: Cover<out CoverAdapter>? = null
    override val coverAdapter: CoverImageAdapter
    private var tapping = false
    private var downEvent: MotionEvent? = null

    init {
        // The adapter's constructor touches neither coverParams nor contentView, so creating it
        // here, before contentView is assigned, is possible.
        coverAdapter = CoverImageAdapter(context, this)
    }

    override val contentView: FrameLayout = this

    constructor(
        context: Context,
        parent: FrameLayout,
        coverParams: CoverParams,
        callback: Cover.CoverTouchListener?,
        sizeListener: SizeChangeListener?
    ) : this(context, null, 0, callback, sizeListener) {
        // parentCover must be set before attach, because updateLayout reads it to choose how the
        // translation is computed.
        if (parent is Cover<*>) {
            this.parentCover = parent as Cover<out CoverAdapter>
        }
        coverAdapter.attach(parent, coverParams)
    }

    override fun applyParams(coverParams: CoverParams) {
        coverAdapter.updateLayout(coverParams)
    }

    fun notifySizeChanged(w: Int, h: Int) {
        sizeListener?.onSizeChanged(this, w, h)
    }

    interface SizeChangeListener {
        fun onSizeChanged(view: CoverView, w: Int, h: Int)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // With no callback, touches fall through to FrameLayout's default handling.
        return callback?.run {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    tapping = true
                    downEvent?.recycle()
                    // A copy is kept because the event object passed in is not guaranteed to stay
                    // valid after the call; the previous copy is recycled first.
                    downEvent = MotionEvent.obtain(event!!)
                }
                MotionEvent.ACTION_MOVE -> {
                    if (downEvent == null) {
                        tapping = false
                    } else if (abs(event!!.x - downEvent!!.x) > 10 || abs(event.y - downEvent!!.y) > 10) {
                        tapping = false
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (tapping && downEvent != null) {
                        // Passes the saved down event, so the listener receives the position where
                        // the tap started.
                        onCoverTouch(this@CoverView, downEvent!!)
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    tapping = false
                }
            }
            // Returning true for every action keeps the later events of the gesture coming to this
            // view.
            true
        } ?: super.onTouchEvent(event)
    }

    override fun addChildCover(cover: Cover<out CoverAdapter>) {
    }

}
