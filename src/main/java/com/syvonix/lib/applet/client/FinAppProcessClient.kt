package com.syvonix.lib.applet.client

import android.app.Activity
import app.applet.AppletProcessApiManager
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import com.syvonix.lib.applet.sdk.api.IAppletProcessHandler

/**
 * The SDK's entry point inside an applet process: the host's handlers for this process's applet.
 */
object FinAppProcessClient {

    @Volatile
    private var processHandler: IAppletProcessHandler? = null

    @Volatile
    private var processCallHandler: IAppletProcessApiManager.MainProcessCallHandler? = null

    /**
     * Told when an applet has been opened from a cold start.
     */
    @Volatile
    var appletOpenCallback: AppletOpenCallback? = null

    val appletProcessHandler: IAppletProcessHandler?
        get() = processHandler

    fun setAppletProcessHandler(appletProcessHandler: IAppletProcessHandler) {
        processHandler = appletProcessHandler
    }

    /**
     * Answers the calls the main process makes into this process.
     */
    val mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler?
        get() = processCallHandler

    fun setMainProcessCallHandler(mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler) {
        processCallHandler = mainProcessCallHandler
    }

    /**
     * The SDK calls for the applet appId running in this process.
     */
    fun getAppletProcessApiManager(appId: String): IAppletProcessApiManager {
        return AppletProcessApiManager(appId)
    }

    interface AppletOpenCallback {

        fun onAppletOpen(activity: Activity, appId: String?, finAppInfo: FinAppInfo)
    }
}
