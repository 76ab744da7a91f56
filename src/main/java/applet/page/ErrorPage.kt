/*
 * Shows a page-level error inside a PageCore. An error whose title equals the HTML-page error
 * string reveals the HTML web layout with its domain check set to LEGAL and then runs the launch
 * route; any other error goes to the error view.
 */
package applet.page

import android.view.View
import app.domain.DomainCheckResult
import app.ids.StringIds
import app.page.PageCore
import applet.state.AbsFinAppletState
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error

internal class ErrorPage(
    activity: FinAppHomeActivity,
    private val pageCore: PageCore,
    private val error: Error
) : AbsFinAppletState(activity) {

    override fun onCreate() {
        super.onCreate()
        if (error.title == activity.getString(StringIds.htmlPageErrorTitle)) showHtmlPage()
        else showErrorTitle()
    }

    private fun showHtmlPage() {
        pageCore.htmlWebLayout.visibility = View.VISIBLE
        pageCore.htmlWebLayout.applyDomainCheck(DomainCheckResult.LEGAL)
        pageCore.disableRefresh()
        pageCore.toastView.hide()
        pageCore.onLaunchRoute()
    }

    private fun showErrorTitle() {
        // Example: title "Load failed" with errCode 5 displays "Load failed(5)".
        pageCore.errorView.setTitle(error.title + "(${error.errCode})")
        pageCore.errorView.visibility = View.VISIBLE
    }
}
