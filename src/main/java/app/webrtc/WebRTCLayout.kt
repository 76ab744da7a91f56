package app.webrtc

import android.app.Activity
import android.widget.FrameLayout
import app.page.PageCore
import com.syvonix.lib.applet.api.apiFailString

/**
 * The page's layer for WebRTC audio and video views. This SDK carries no WebRTC engine, so each
 * call is answered as failed.
 */
class WebRTCLayout(activity: Activity, private val pageCore: PageCore) : FrameLayout(activity) {

    fun handleEvent(event: String, params: String?, callbackId: String?) {
        pageCore.invokeCallback(callbackId, apiFailString(event, "WebRTC is not supported"))
    }
}
