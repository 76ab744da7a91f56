package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * A host hook, named by FinAppConfig.appJsonHandlerClass and made through its no-argument
 * constructor, that hears the applet's initial page when the applet's service has started.
 */
interface IAppJsonHandler {

    fun onAppJsonInit(finAppInfo: FinAppInfo?, initialPath: String)
}
