package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppContext

/**
 * What an API module is given of the applet it serves: its context and its file layout.
 */
interface ApiListener {

    val appContext: FinAppContext

    val appConfig: AppConfig
}
