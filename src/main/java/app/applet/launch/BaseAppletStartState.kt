package app.applet.launch

import app.favorite.FavoriteManager
import applet.state.AbsFinAppletState
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * 小程序启动状态的公共基础逻辑
 */
internal abstract class BaseAppletStartState(activity: FinAppHomeActivity) : AbsFinAppletState(activity) {
    override fun onCreate() {
        super.onCreate()
        // Records start with the app's own start time, and the event is not sent immediately.
        finAppletContainer.getEventRecorder().recordEvent("start", timestamp = finAppInfo.startTime, isImmediate = false)
    }

    fun reportLaunchTiming() {
        engine.recordEvent("launch_applet_start", timestamp = finAppInfo.launchTime)
        engine.recordEvent("launch_applet_done")
        // Shared by cold and warm start, so favorites are initialised on both paths.
        FavoriteManager.getInstance().init(activity.appContext)
    }
}
