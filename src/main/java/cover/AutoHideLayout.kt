package cover

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * auto hide self when no child view is left
 *
 * 自动隐藏
 *
 */
class AutoHideLayout(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // show self when a cover view is added, hide self when no child is left
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            // Only a Cover child makes this visible, so other views are added without showing it.
            override fun onChildViewAdded(
                parent: View?,
                child: View?
            ) {
                showForCover(child)
            }

            override fun onChildViewRemoved(
                parent: View?,
                child: View?
            ) {
                // Visibility is set to GONE only when childCount is below 1 at this callback.
                hideIfEmpty()
            }
        })
    }

    private fun hideIfEmpty() {
        if (childCount < 1) {
            visibility = View.GONE
        }
    }

    private fun showForCover(child: View?) {
        if (child is Cover<*>) {
            visibility = View.VISIBLE
        }
    }
}
