package cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

internal interface Cover<T : CoverAdapter> {
    /**
     * Links this cover to an enclosing cover, which may be null.
     */
    fun setParentCover2(cover: Cover<*>?)
    fun getParentCover(): Cover<*>?
    fun getCoverParams(): CoverParams
    fun setCoverParams(coverParams: CoverParams)
    /**
     * By default this only stores the params; implementers override it to update the view.
     */
    fun applyParams(params: CoverParams) {
        setCoverParams(params)
    }

    val contentView: FrameLayout

    interface CoverTouchListener {
        fun onCoverTouch(cover: Cover<out CoverAdapter>, event: MotionEvent)
    }
}
