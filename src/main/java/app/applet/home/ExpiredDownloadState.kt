package app.applet.home

import com.syvonix.lib.applet.main.FinAppHomeActivity

class ExpiredDownloadState(activity: FinAppHomeActivity)
    : AppletLoadState(activity) {
        
    init {
        onCreate()
    }
}
