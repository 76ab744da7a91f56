/*
 * Reports page visibility changes by watching layouts. On each layout change it looks up the
 * container's current page core. When that differs from the last one seen, it closes out the old
 * page (close type, onPause, recorded event) and then opens the new one (onShowPage, recorded
 * event). The last page core is the only state, so repeated layouts of the same page report
 * nothing.
 */
package app.page

import android.annotation.SuppressLint
import android.view.View
import app.display.NumberUtils
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.modules.common.getEventRecorder

@SuppressLint("StaticFieldLeak")
class PageChangeListener(private val activity: FinAppHomeActivity) : View.OnLayoutChangeListener {

    private val container: FinAppletContainer
        get() = activity.finAppletContainer

    /**
     * Page core last reported as shown; null until the first report.
     */
    private var currentPage: PageCore? = null

    /**
     * Pauses the page, which passes its close type to the page's display listeners. It then
     * records an event with the app identity, API server, page id and path, stamped with the
     * current time.
     */
    private fun reportPageHide(page: PageCore) {
        val pageId = page.pageWebView.viewId
        val pagePath = page.path
        FinAppTrace.d("OnPageChangeListener", "onPageHide pageId : $pageId & pagePath : $pagePath")
        page.onPause()

        activity.mFinAppInfo.let { appInfo ->
            getEventRecorder().insertErrorEvent(
                appInfo.appId.orEmpty(),
                appInfo.appVersion.orEmpty(),
                NumberUtils.orZero(appInfo.sequence).toInt(),
                appInfo.isDalnoDex,
                appInfo.frameworkVersion.orEmpty(),
                appInfo.groupId.orEmpty(),
                container.finStoreConfig.apiServer,
                pageId.toString(),
                pagePath,
                System.currentTimeMillis()
            )
        }
    }

    private fun reportPageShow(page: PageCore) {
        val pageId = page.pageWebView.viewId
        val pagePath = page.path
        FinAppTrace.d("OnPageChangeListener", "onPageShow pageId : $pageId & pagePath : $pagePath")
        page.onShowPage()

        activity.mFinAppInfo.let { appInfo ->
            getEventRecorder().insertAppEvent(
                appInfo.appId.orEmpty(),
                appInfo.appVersion.orEmpty(),
                NumberUtils.orZero(appInfo.sequence).toInt(),
                appInfo.isDalnoDex,
                appInfo.frameworkVersion.orEmpty(),
                appInfo.groupId.orEmpty(),
                container.finStoreConfig.apiServer,
                pageId.toString(),
                pagePath,
                System.currentTimeMillis()
            )
        }
    }

    /**
     * A null on either side counts as a different page, so the first page found is always reported
     * as shown. Two pages match only when both path and web view id are equal.
     */
    private fun isSamePage(old: PageCore?, new: PageCore?): Boolean {
        if (old == null && new == null) {
            return false
        } else if (old == null) {
            return false
        } else if (new == null) {
            return false
        }

        return old.path == new.path && old.pageWebView.viewId == new.pageWebView.viewId
    }

    override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
    ) {
        // If the page manager, current page or page core is null, the pass ends without changing
        // state.
        val pageCore = container.pageManager?.currentPage?.currentPageCore
        if (pageCore == null) {
            FinAppTrace.d("OnPageChangeListener", "onLayoutChange pageCore is null")
            return
        }
        FinAppTrace.d("OnPageChangeListener", "onLayoutChange pageCore pageId : ${pageCore.pageWebView.viewId} & pagePath : ${pageCore.path}")
        if (isSamePage(currentPage, pageCore)) {
            FinAppTrace.d("OnPageChangeListener", "onLayoutChange isSamePage")
            return
        }
        // The new page's open type becomes the old page's close type before reportPageHide reads
        // it in onPause. The hide is always reported before the show.
        currentPage?.let {
            it.closeType = pageCore.openType
            reportPageHide(it)
        }
        currentPage = pageCore

        reportPageShow(pageCore)
    }

    companion object
}
