/*
 * Brings the applet's service layer up when the home activity enters this state. If the renderer
 * already reports the service ready nothing happens; if the runtime is ready the service is
 * preloaded once; otherwise, once service.html is found in the source path, RepeatScheduler
 * repeatedly preloads until ready and raises a timeout error if it never is. The loading flag
 * keeps a second call from starting another schedule, and onDestroy shuts the executor down.
 */
package app.homestate

import app.util.RepeatScheduler
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import java.io.File
import java.util.concurrent.ScheduledExecutorService

internal class ServiceLoadingState(
    activity: FinAppHomeActivity
) : HomeActivityState(activity) {

    private var timeoutExecutor: ScheduledExecutorService? = null

    private var loading = false

    private fun loadService() {
        if (renderer.serviceReady) {
            FinAppTrace.d(TAG, "loadService() isServiceReady")
            return
        }
        if (appContext.getAppRuntime().isAppReady()) {
            engine.onFinAppletEvent("load_service_start", immediate = false)
            renderer.preLoadService()
            renderer.setStartParams(finAppInfo.getStartParams())
        } else {
            val path = appConfig.getMiniAppSourcePath(activity)
            // A missing service.html goes straight to the error state with no retry.
            if (!File(path, "service.html").exists()) {
                FinAppTrace.d(TAG, "loadService() service.html not found")
                val message = activity.getString(R.string.fin_applet_service_file_not_found)
                engineController.enterErrorState(Error(12002, "", message), false)
            } else if (loading) {
                FinAppTrace.d(TAG, "loadService() service is loading")
            } else {
                loading = true

                // An earlier executor is shut down before being replaced, so an old schedule does
                // not keep running alongside the new one.
                timeoutExecutor?.shutdown()
                // Retries loading the service every period until it is ready, then reports a timeout if still not ready
                timeoutExecutor = RepeatScheduler.scheduleRepeating(
                    command = { period, executor ->
                        FinAppTrace.d(
                            TAG,
                            "loadService() period count : $period, isServiceReady : ${renderer.serviceReady}"
                        )
                        if (renderer.serviceReady) {
                            // Clearing loading here lets a later loadService call schedule again.
                            loading = false
                            executor.shutdown()
                        } else {
                            engine.onFinAppletEvent("load_service_start", immediate = false)
                            renderer.preLoadService()
                            renderer.setStartParams(finAppInfo.getStartParams())
                        }
                    },
                    exec = {
                        if (!renderer.serviceReady) {
                            val message = activity.getString(R.string.fin_applet_service_timeout)
                            engineController.enterErrorState(Error(12003, "", message), false)
                        }
                        loading = false
                    },
                    10L,
                    0L,
                    5000L,
                    runOnMain = true
                )
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        loadService()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shuts down any pending schedule when the state is destroyed.
        timeoutExecutor?.shutdown()
    }

    companion object {
        private const val TAG = "ServiceLoadingState"
    }

}
