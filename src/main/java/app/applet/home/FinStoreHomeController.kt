/*
 * Like FinAppHomeController, it calls onCreate inside its constructor, so state setup runs
 * immediately.
 */
package app.applet.home

import com.syvonix.lib.applet.main.FinAppHomeActivity

@Suppress("HasPlatformType")
internal class FinStoreHomeController(activity: FinAppHomeActivity) : BaseHomeController(activity) {

    init {
        onCreate()
    }

}
