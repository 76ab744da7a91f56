package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * The page shown over the applet while it loads, or when it fails to. A host may name its own
 * subclass in uiConfig.loadingLayoutCls; it needs a public (Context) constructor.
 */
abstract class IFinAppletLoadingPage(context: Context) : FrameLayout(context) {

    abstract val loadingLayout: View

    abstract val failureLayout: View

    /**
     * Puts the failure's title and message into the failure layout.
     */
    abstract fun onLoadingFailure(title: String?, message: String?)

    /**
     * Shows the page again for the applet the container now runs. visible shows the loading
     * layout, otherwise the page is hidden.
     */
    abstract fun update(restart: Boolean, visible: Boolean)

    fun proceed() = proceedWithFlags(true, true)

    fun proceedWith(restart: Boolean) = proceedWithFlags(restart, true)

    /**
     * Updates the page for the applet just opened; an open that shows it (visible) goes on with
     * the launch: the service layer loads. A quiet open only takes the applet's info.
     */
    fun proceedWithFlags(restart: Boolean, visible: Boolean) {
        update(restart, visible)
        if (visible) {
            (context as? FinAppHomeActivity)?.finAppletContainer?.loader?.enterCreateState()
        }
    }

    /**
     * Shows the failure layout with title and message; keepLoading leaves the loading layout
     * shown under it. The failure is reported to the main process, where the start's callback and
     * the host's IAppletLifecycleCallback.onFailure hear it.
     */
    open fun showFailure(keepLoading: Boolean, title: String?, message: String?) {
        visibility = View.VISIBLE
        loadingLayout.visibility = if (keepLoading) View.VISIBLE else View.GONE
        onLoadingFailure(title, message)
        failureLayout.visibility = View.VISIBLE
        (context as? FinAppHomeActivity)?.let { activity ->
            activity.invokeAidlServerApi("onAppFailure") { it.onAppletLoadFail(activity.getAppId(), -1, message.orEmpty()) }
        }
    }

    /**
     * A notice is shown in the failure layout as well.
     */
    open fun showNotice(keepLoading: Boolean, title: String?, message: String?) =
        showFailure(keepLoading, title, message)
}
