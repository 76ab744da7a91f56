/*
 * Contract for covers: each has a typed adapter, an optional parent cover, mutable CoverParams, a
 * FrameLayout for content and a touch callback type; the default applyParams only stores the new
 * params.
 */
package cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

internal interface Cover<T : CoverAdapter> {
    /**
     * Adds the given cover as a child of this one.
     */
    fun addChildCover(cover: Cover<out CoverAdapter>)
    val parentCover: Cover<out CoverAdapter>?
    var coverParams: CoverParams
    val coverAdapter: T
    fun applyParams(params: CoverParams) {
        coverParams = params
    }

    val contentView: FrameLayout

    interface CoverTouchListener {
        fun onCoverTouch(cover: Cover<out CoverAdapter>, event: MotionEvent)
    }
}
