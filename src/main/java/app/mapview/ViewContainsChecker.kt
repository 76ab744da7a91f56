/*
 * Decides whether a view sits inside a view tree by walking the root and every nested ViewGroup
 * depth-first and comparing each one with the target. NativeMapView uses it to tell whether its
 * page is still attached.
 */
package app.mapview

import android.view.View
import android.view.ViewGroup

internal object ViewContainsChecker : (ViewGroup, View) -> Boolean {
    override fun invoke(contentView: ViewGroup, pageView: View): Boolean {
        return contentView.containsView(pageView)
    }

    private fun ViewGroup.containsView(compareView: View): Boolean {
        if (this == compareView) return true
        for (idx in 0..<childCount) {
            val view = getChildAt(idx)
            if (view is ViewGroup) {
                if (view.containsView(compareView)) {
                    return true
                }
            }
        }
        return false
    }
}
