/*
 * Runs when the home activity enters its page-launch state: onCreate hides the loading and failure
 * layouts and reads the stored start parameters from finAppInfo. With reLaunch set, the parameters
 * go to the running service through onServiceReadyDone, or are reported as a hot start when empty;
 * otherwise engine.startApp is called. buildLaunchParams turns a page URL and query string into
 * the JSON payload and dispatches the matching appLaunch or reLaunch event on the way.
 */
package app.homestate

import android.view.View
import app.display.JsonUtils
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.json.JSONObject

internal class PageLaunchState(
    activity: FinAppHomeActivity,
    private val reLaunch: Boolean
) : HomeActivityState(activity) {

    private fun reportHotStart(path: String?) {
        // Clears the first-launch mark, then enters the route state, or the page error state when
        // the current page holds an error.
        containerState?.setFirstLaunch(false)
        val page = containerState?.getCurrentPageCore()
        val error = page?.error
        if (error == null) {
            engineController.enterRouteState("hot_start", path ?: "")
        } else {
            engineController.enterPageErrorState(page, error)
        }
    }

    private fun sendLaunchEvent(event: String, url: String) {
        finAppletContainer.dispatchEvent(event, JSONObject().put("url", url).toString(), true, null)
    }

    private fun hideFailureLayout() {
        loadingPage.failureLayout.visibility = View.GONE
    }

    private fun hideLoadingLayout() {
        loadingPage.loadingLayout.visibility = View.GONE
    }

    private fun prepareLaunch() {
        hideLoadingLayout()
        hideFailureLayout()
        val lastStartParams = finAppInfo.getStartParams()
        if (reLaunch) {
            launchWithParams(lastStartParams)
        } else {
            launchApp(lastStartParams)
        }
    }

    private fun launchWithParams(startParams: FinAppInfo.StartParams?) {
        val pageURL = startParams?.pageURL
        val paramsString = startParams?.launchParams
        val referrerInfo = startParams?.referrerInfo

        // Stores a copy of the parameters in appContext and builds the relaunch payload, which
        // also dispatches the reLaunch event; the service is notified only when the payload has at
        // least one property.
        val juggle: () -> Unit = {
            appContext.startParams = startParams?.deepCopy()
            val params = buildLaunchParams(pageURL, paramsString, referrerInfo, true)
            if (params.entrySet().size > 0) {
                engine.notifyServiceSubscribeHandler("onServiceReadyDone", params.toString(), 0)
            }
        }

        val page = containerState
        // Without a containerState the hot-start checks are skipped and the parameters are always
        // forwarded.
        if (page == null) {
            juggle()
            return
        }
        if (startParams == null) {
            reportHotStart(null)
            return
        }
        // 启动参数均为空时，仅当成一次热启动上报
        if (pageURL.isNullOrBlank() && paramsString.isNullOrBlank() && JsonUtils.isEmptyJson(referrerInfo)) {
            reportHotStart(null)
            return
        }
        juggle()
    }

    private fun buildLaunchParams(
        pagePath: String?,
        query: String?,
        referrerInfo: JsonElement?,
        isRelaunch: Boolean
    ): JsonObject {
        val params = JsonObject()
        val path = if (pagePath.isNullOrBlank()) {
            // A blank page path falls back to the root path, adds no "path" property and leaves
            // showBackToHomePage unchanged.
            appConfig.rootPath
        } else {
            // For example "/pages/index" becomes "pages/index.html", and the "path" property is
            // "pages/index".
            val link = if (pagePath.startsWith("/")) pagePath.substring(1) else pagePath
            val result = if (link.endsWith(".html")) link else "$link.html"
            params.addProperty("path", result.removeSuffix(".html"))
            appConfig.showBackToHomePage = !appConfig.isRootPath(result)
            result
        }
        val url = path + (if (query == null) "" else "?$query")
        if (isRelaunch) {
            sendLaunchEvent("reLaunch", url)
        } else {
            sendLaunchEvent("appLaunch", url)
        }
        if (!query.isNullOrBlank()) {
            val queries = JsonObject()
            query.split("&").forEach { item ->
                val index = item.indexOf("=")
                // Items without "=", with an empty key or with an empty value are skipped:
                // "a=1&b=&=2&c" yields only {"a":"1"}; a repeated key keeps its last value.
                if (index > 0 && index < item.length - 1) {
                    val key = item.substring(0, index)
                    val value = item.substring(index + 1)
                    queries.addProperty(key, value)
                }
            }
            params.add("query", queries)
        }
        if (referrerInfo != null) {
            params.add("referrerInfo", referrerInfo)
        }
        return params
    }

    private fun launchApp(startParams: FinAppInfo.StartParams?) {
        var params: JsonObject? = null
        if (startParams == null) {
            appContext.startParams = null
        } else {
            appContext.startParams = startParams.deepCopy()
        }
        // Without start parameters only the appLaunch event for the root path is sent, and
        // startApp receives null.
        if (startParams == null) {
            val path = appConfig.rootPath
            sendLaunchEvent("appLaunch", path)
        } else {
            params = buildLaunchParams(
                      startParams.pageURL,
                      startParams.launchParams,
                      startParams.referrerInfo,
                      false
            )
        }
        engine.startApp(params?.toString(), false)
    }

    override fun onCreate() {
        super.onCreate()
        prepareLaunch()
    }

}
