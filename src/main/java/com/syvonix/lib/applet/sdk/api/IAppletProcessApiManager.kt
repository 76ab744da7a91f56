package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * The SDK calls the host may make inside an applet process, for that process's applet.
 */
interface IAppletProcessApiManager {

    fun callInMainProcess(name: String, params: String?, callback: FinCallback<String?>?)

    fun getAppletInfo(): FinAppInfo?

    fun getCurrentAppletId(): String?

    fun getCurrentWebViewURL(callback: FinCallback<String?>)

    fun getCurrentWebViewUserAgent(callback: FinCallback<String?>)

    fun sendCustomEvent(params: String)

    fun setAppletProcessHandler(appletProcessHandler: IAppletProcessHandler)

    fun setMainProcessCallHandler(mainProcessCallHandler: MainProcessCallHandler)

    fun updateFloatWindowConfig(floatWindowConfig: FinAppConfig.UIConfig.FloatWindowConfig)

    /**
     * Answers the calls the main process makes into this applet process.
     */
    interface MainProcessCallHandler {

        fun onMainProcessCall(name: String, params: String?, callback: FinCallback<String?>)
    }
}
