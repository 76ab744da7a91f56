package com.syvonix.lib.applet.api

import app.bridge.AidlServiceSession
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppContext

/**
 * What an API module is given of the applet it serves: its context and its file layout.
 */
interface ApiListener {

    val appContext: FinAppContext

    val appConfig: AppConfig

    /** Runs [api] on the main process's session (queued until the service is bound). */
    fun invokeAidlServerApi(apiName: String, api: (aidlServer: AidlServiceSession) -> Any?)

    /** Hands a button's open type to the host through the main process. */
    fun invokeButtonOpenType(method: String, api: AidlServiceSession.() -> Unit) =
        invokeAidlServerApi(method) { it.api() }
}
