package app.applet.home

import com.syvonix.lib.applet.main.FinAppHomeActivity

class PreDownloadState(activity: FinAppHomeActivity)
    : AppletLoadState(activity) {
    
    init {
        onCreate()
    }
}
