package com.syvonix.lib.applet.main

import app.packages.ElementStyles
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.Package

/**
 * What the service engine and the pages of one applet read: its info and config, its package
 * cache, the page web views and the start params of the current launch.
 */
class AppDataSource(private val activity: FinAppHomeActivity) {

    val packageCache by lazy { ElementStyles(activity) }

    val webViewManager by lazy { WebViewManager(activity) }

    var startParams: FinAppInfo.StartParams? = null

    val finAppInfo: FinAppInfo
        get() = activity.finAppletContainer.finAppInfo

    val finAppConfig: FinAppConfig
        get() = activity.finAppletContainer.finAppConfig

    fun getWebViewPool() = webViewManager

    private val appletLoader = AppletLoader()

    fun getAppletLoader() = appletLoader

    /**
     * Loads the packages a page needs. An applet split into packages is "ready": its pages are
     * injected into page web views once their packages are loaded, while the pages of a whole
     * applet are loaded from its source directory.
     */
    inner class AppletLoader {

        fun isAppReady() = !finAppInfo.packages.isNullOrEmpty()

        /**
         * A new page of a split applet starts fetching its packages at once.
         */
        fun onPageCreated(path: String) {
            if (isAppReady()) {
                packageCache.getPackages(path, null)
            }
        }

        fun loadPackages(path: String, callback: FinCallback<List<Package>>) {
            packageCache.getPackages(path, callback)
        }

        fun loadSubpackages(packages: List<Package>, resultHandler: (Boolean, Int?, String?) -> Unit) =
            packageCache.loadPackages(packages, resultHandler)
    }
}
