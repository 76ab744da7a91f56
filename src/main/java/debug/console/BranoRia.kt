package debug.console

import android.view.ViewGroup
import android.widget.RelativeLayout
import app.ids.ViewIds
import com.syvonix.lib.applet.main.FinAppletContainer

/**
 * The applet's debug console (branoRia): its floating button over the current page, and the log
 * events the service publishes to it.
 */
class BranoRia(private val container: FinAppletContainer) {

    /**
     * The params of the log events, in the order they came.
     */
    val logs = mutableListOf<String>()

    /**
     * Puts the console's button on the current page, below its navigation bar.
     */
    fun initBranoRia() {
        val root = container.currentPage?.findViewById<RelativeLayout>(ViewIds.rootLayout) ?: return
        val floatingView = container.floatingView
        val view = floatingView.getView()
        if (view.parent == root) return
        (view.parent as? ViewGroup)?.removeView(view)
        container.navigationBar?.navigationStyle?.let { floatingView.setNavigationStyle(it) }
        root.addView(view, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ).apply { addRule(RelativeLayout.BELOW, ViewIds.navigationBar) })
    }

    /**
     * Takes the log events (H5_LOG_MSG, initLogs) into [logs], which the console shows; true for
     * them, false otherwise.
     */
    fun handlePublish(event: String?, params: String?, viewIds: String?): Boolean {
        if (event != "custom_event_H5_LOG_MSG" && event != "custom_event_initLogs") return false
        logs.add(params.orEmpty())
        container.floatingView.showLogs(logs)
        return true
    }
}
