/*
 * Completes a successful applet start. Construction runs onCreate at once, which records success,
 * sends a "success" engine event, notifies listeners, writes a page event with the startup
 * duration and then takes the loading page off the root layout.
 */
package applet.page

import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.eventRecorder
import applet.state.AbsFinAppletState

internal class StartupPage(
    activity: FinAppHomeActivity,
    private val startType: String,
    private val pagePath: String
) : AbsFinAppletState(activity) {

    init {
        onCreate()
    }

    override fun onCreate() {
        super.onCreate()

        appContext.recordSuccess()
        engine.onFinAppletEvent("success", null, 0, false, null)
        notifyOpenAndInit()
        reportSuccessEvent()
        removeLoadingView()
    }

    private fun notifyOpenAndInit() {
        // Only a "cold_start" calls the process-wide open callback, and only if one is registered;
        // the AIDL init-complete call happens for every start type.
        if (startType == "cold_start") {
            FinAppProcessClient.appletOpenCallback?.onAppletOpen(
                activity,
                finAppInfo.appId,
                finAppInfo
            )
        }
        activity.invokeAidlServerApi("onAppInitComplete") {
            it.onInitComplete(finAppInfo.appId)
        }
    }

    private fun reportSuccessEvent() {
        // The duration is the current time minus appContext.startTime, so a start at 1000 with a
        // current time of 1850 records 850. Null app fields are sent as empty strings.
        eventRecorder.insertPageEvent(
            finAppInfo.appId ?: "",
            finAppInfo.appVersion ?: "",
            finAppInfo.sequence,
            finAppInfo.isDalnoDex,
            finAppInfo.frameworkVersion ?: "",
            finAppInfo.groupId ?: "",
            finAppInfo.finStoreConfig.apiServer,
            System.currentTimeMillis() - appContext.startTime,
            "",
            System.currentTimeMillis(),
            startType,
            pagePath
        )
    }

    private fun removeLoadingView() {
        // Removing the loading page from the root layout takes the loading view away.
        root.removeView(loadingPage)
    }
}
