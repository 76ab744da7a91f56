package app.applet.home

import com.syvonix.lib.applet.main.FinAppHomeActivity

class UpdateDownloadState(activity: FinAppHomeActivity)
    : AppletLoadState(activity) {
        
    init {
        onCreate()
    }
}
