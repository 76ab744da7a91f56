package app.jsengine

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * The service engine on a WebView, used where V8 is not available: it loads the framework's
 * service.html from the applet's source dir and exposes this engine to the service JS as
 * [IBridge.NAME]. Bridge calls arrive on the WebView's bridge thread; scripts run on the UI thread.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class WebViewJSEngine(appService: AppService) : AbsJSEngine(appService) {

    private lateinit var webView: WebView

    /** The launch options, set again each time the service page has loaded. */
    private var launchOption = "{}"

    override fun start() {
        webView = WebView(homeActivity)
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                evaluateJs("javascript:window._launchOption=$launchOption", false)
                // A whole applet's own service.html names its scripts; packages are injected only
                // into an applet split into them.
                if (appDataSource.getAppletLoader().isAppReady()) injectPageFrameAndPackageJs()
            }
        }
        webView.addJavascriptInterface(this, IBridge.NAME)
        appService.addView(webView)
    }

    override fun preLoad() {
        val page = File(appConfig.getMiniAppSourcePath(homeActivity), "service.html")
        webView.loadUrl("file://" + page.absolutePath)
    }

    override fun setStartParams2(startParams: FinAppInfo.StartParams?) {
        launchOption = buildLaunchOptions(startParams)?.toString() ?: "{}"
        evaluateJs("javascript:window._launchOption=$launchOption", false)
    }

    override fun getAppId2(): String = finAppInfo.appId

    override fun injectPackages(packages: List<Package>) {
        evaluateJs(loadPackageJs(packages), false)
    }

    override fun loadPackages(packages: List<Package>, callback: ValueCallback<String>) {
        evaluateJsWithCallback(loadPackageJs(packages), callback)
    }

    override fun evaluateJs(js: String, flag: Boolean) {
        super.evaluateJs(js, flag)
        homeActivity.runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    override fun evaluateJsWithCallback(js: String?, callback: ValueCallback<String>?) {
        super.evaluateJsWithCallback(js, callback)
        homeActivity.runOnUiThread { webView.evaluateJavascript(js.orEmpty(), callback) }
    }

    override fun setBackgroundColor(color: Int) {
        webView.setBackgroundColor(color)
    }

    override fun onDestroy() {
        webView.removeJavascriptInterface(IBridge.NAME)
        webView.destroy()
    }

    @JavascriptInterface
    override fun invoke(event: String?, params: String?): String = super.invoke(event, params)

    @JavascriptInterface
    override fun invoke(event: String?, params: String?, callbackId: String?) =
        super.invoke(event, params, callbackId)

    @JavascriptInterface
    override fun publish(event: String?, params: String?, viewIds: String?) =
        homeActivity.runOnUiThread { super.publish(event, params, viewIds) }

    @JavascriptInterface
    override fun callback(event: String?, params: String?) = super.callback(event, params)

    @JavascriptInterface
    override fun webInvoke(event: String?, params: String?, callbackId: String?) =
        super.webInvoke(event, params, callbackId)

    @JavascriptInterface
    override fun webPublish(event: String?, params: String?, viewIds: String?) =
        homeActivity.runOnUiThread { super.webPublish(event, params, viewIds) }

    @JavascriptInterface
    override fun webCallback(event: String?, params: String?) = super.webCallback(event, params)
}
