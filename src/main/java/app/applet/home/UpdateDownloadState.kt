/*
 * Home controller that runs its onCreate step as soon as it is constructed.
 */
package app.applet.home

import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class UpdateDownloadState(activity: FinAppHomeActivity)
    : BaseHomeController(activity) {
        
    init {
        onCreate()
    }
}
