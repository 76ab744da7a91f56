package com.syvonix.lib.applet.sdk.api

/**
 * The host hears here how each applet's activity goes through its life, in the main process.
 */
interface IAppletLifecycleCallback {

    fun onCreate(appId: String)

    /**
     * The applet's first page is shown.
     */
    fun onInitComplete(appId: String)

    fun onFailure(appId: String, errMsg: String?)

    fun onStart(appId: String)

    fun onResume(appId: String)

    fun onPause(appId: String)

    fun onStop(appId: String)

    fun onDestroy(appId: String)
}
