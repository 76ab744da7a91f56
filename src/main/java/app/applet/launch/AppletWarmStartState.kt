/*
 * Resumes an applet whose runtime already exists. After the base start event, it reports timing,
 * flags a hot start and restores the app context. It then either returns the engine to the
 * foreground or re-enters the create state.
 */
package app.applet.launch

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * 小程序的热启动
 */
internal class AppletWarmStartState(activity: FinAppHomeActivity) : BaseAppletStartState(activity) {
    override fun onCreate() {
        super.onCreate()
        finishStartup()
    }

    private fun finishStartup() {
        reportLaunchTiming()
        containerState?.setHotStart(true)
        appContext.restore()
        if (renderer.serviceReady) {
            engineController.setForeground(true)
        } else {
            engineController.enterCreateState()
        }
    }
}
