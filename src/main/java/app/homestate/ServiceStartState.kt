/*
 * Marks the service as starting: fires the on_service_start event, initialises appConfig with the
 * initial path and notifies the listener, then instantiates the configured app-json handler by
 * reflection and passes it the initial path when one is given.
 */
package app.homestate

import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.api.IAppJsonHandler

/**
 * ServiceStartState extend [HomeActivityState]
 */
internal class ServiceStartState(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val initialPath: String?
) : HomeActivityState(activity) {

    private fun notifyServiceStart() {
        engine.onFinAppletEvent("on_service_start", immediate = false)
        appConfig.initConfig(activity, initialPath)
        eventListener.onServiceStart()
    }

    override fun onCreate() {
        super.onCreate()
        notifyServiceStart()

        try {
            val handler = Class.forName(activity.getAppContext().getFinAppConfig().appJsonHandlerClass)
                .newInstance() as IAppJsonHandler
            if (!initialPath.isNullOrEmpty()) {
                handler.onAppJsonInit(activity.mFinAppInfo, initialPath)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

}
