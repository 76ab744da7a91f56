/*
 * On each timer tick, stops the popup controller's timer once the bottom bar reports that casting
 * has ended, then asks the current casting device for its status through the loop status helper.
 * The helper answers through an anonymous listener: position info goes to the bottom bar
 * controller's setDuration, and transport states are mapped onto the controller's play, stop and
 * pause callbacks.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.media.video.cast.DLNACastLoopStatusInfoHelper
import com.syvonix.lib.applet.media.video.cast.DLNALoopGetInfoListener
import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo
import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState
import app.util.FinTimer

internal class CastPopupRepeatListener(controller: CastPopupUIController) : FinTimer.TimerListener {
    private val controller: CastPopupUIController

    init {
        this.controller = controller
    }


    override fun onRepeat(repeatCount: Int) {
        // The stop check does not return, so on the tick that stops the timer a device that is
        // still set is polled one last time.
        if (!CastingBottomBarUIController.isCasting) {
            controller.finTimer.stopTimer()
            FinAppTrace.d(controller.TAG, "stopTimer 1")
        }
        // Polls the casting device for its position and transport state
        val dev = CastPopupUIController.castingDev
        // With no casting device the tick does nothing beyond the stop check above.
        if (dev != null) {
            DLNACastLoopStatusInfoHelper.getCastStatusInfo(
                dev,
                object : DLNALoopGetInfoListener {
                    override fun onGetCastPositionInfo(info: CastPositionInfo) {
                        controller.castBBarUIController.setDuration(info)
                    }

                    override fun onGetCastTransportState(state: CastTransportState) {
                        FinAppTrace.d(controller.TAG, "IDLNASubscriptionListener   : $state")
                        // Only PLAYING, STOPPED and PAUSED_PLAYBACK reach a callback; every other
                        // transport state is logged above and then ignored.
                        when (state) {
                            CastTransportState.PLAYING -> {
                                controller.playCallBack()
                            }
                            CastTransportState.STOPPED -> {
                                controller.stopCallBack()
                            }
                            CastTransportState.PAUSED_PLAYBACK -> {
                                controller.pauseCallBack()
                            }
                            else -> {
                            }
                        }
                    }
                })
        }
    }

    /**
     * Reaching the end of the repeats only writes a log line; it does not touch the controller.
     */
    override fun onEnd(repeatCount: Int) {
        FinAppTrace.d(controller.TAG, "onEnd")
    }


}
