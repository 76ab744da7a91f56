package debug.console

import android.app.Activity
import app.settings.AppletDebugPreferences
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * The switches of the debug console (branoRia) for the applet of an applet activity.
 */
class CanvasPaint {

    companion object {

        /**
         * On while the applet's debugging is: the host's appletDebugMode decides, else the
         * applet's stored setting.
         */
        fun isBranoRiaEnabled(activity: Activity): Boolean {
            val appContext = (activity as FinAppHomeActivity).appContext
            return when (appContext.finAppConfig.appletDebugMode) {
                FinAppConfig.AppletDebugMode.appletDebugModeEnable -> true
                FinAppConfig.AppletDebugMode.appletDebugModeForbidden -> false
                else -> AppletDebugPreferences(activity, appContext.appId).isDebugEnabled()
            }
        }

        /**
         * The console runs in its own web view (BranoRiaButtonView), its only form here, so when
         * on it takes the service's publishes first.
         */
        fun isStandaloneBranoRiaEnabled(activity: Activity): Boolean = isBranoRiaEnabled(activity)
    }
}
