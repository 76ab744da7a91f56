/*
 * Shared start logic: onCreate emits a deferred "start" event stamped with finAppInfo.startTime.
 * reportLaunchTiming emits the launch start/done pair and refreshes the favorite state. The cold
 * start calls it before this onCreate, the warm start after.
 */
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
        engine.onFinAppletEvent("start", timestamp = finAppInfo.startTime, immediate = false)
    }

    fun reportLaunchTiming() {
        engine.onFinAppletEvent("launch_applet_start", timestamp = finAppInfo.launchTime)
        engine.onFinAppletEvent("launch_applet_done")
        FavoriteManager.getInstance().queryFavoriteState(activity.appContext)
    }
}
