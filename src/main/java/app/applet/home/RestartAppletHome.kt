/*
 * Controller whose construction runs the base onCreate right away.
 */
package app.applet.home

import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class RestartAppletHome(activity: FinAppHomeActivity) : BaseHomeController(activity) {
    init {
        onCreate()
    }

}
