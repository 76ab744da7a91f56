package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.view.webview.PageWebView

/**
 * The page side's API registry: the calls of the web pages a page opens in its HTML overlay go
 * to the module that lists their name, and the answer goes back over that web view's bridge in
 * the service registry's form.
 */
class WebApisManager(
    private val activity: FinAppHomeActivity,
    private val apisManager: ApisManager,
    modules: List<IApi>
) {

    private val apis = HashMap<String, IApi>()

    init {
        modules.forEach { api ->
            api.apis().forEach { apis[it] = api }
            api.onCreate()
        }
    }

    /** A call of the HTML page over [page]; the answer goes to [bridge]. */
    fun handleEvent(event: Event, bridge: IBridge, page: PageWebView) {
        val name = event.name
        val callback = apisManager.BridgeCallback(bridge, name, event.callbackId, page)
        val api = apis[name]
        if (name == null || api == null) {
            FinAppTrace.e("WebApisManager", "no api for $event")
            callback.onFail()
            return
        }
        activity.runOnUiThread { api.invoke(name, event.param, callback) }
    }

    fun onDestroy() = apis.values.toSet().forEach { it.onDestroy() }
}
