package i9

import app.page.PageCore
import app.pip.VideoControllerView
import app.player.context.MediaPlayer2
import org.json.JSONObject

/*
 * Forward a player's events to the page's JS as "custom_event_onVideoEvent", the channel
 * VideoPlayerContainer uses for onVideoFullscreenChange.
 */
private fun PageCore.sendVideoEvent(eventName: String, playerId: String, extra: JSONObject.() -> Unit = {}) {
    val params = JSONObject().put("eventName", eventName).put("videoPlayerId", playerId).apply(extra)
    subscribeHandler("custom_event_onVideoEvent", params.toString())
}

/** State 4 is play, 5 pause, 7 the end of the video. */
class PageStateListener(private val pageCore: PageCore) : MediaPlayer2.PlayerStateListener {
    override fun onStateChanged(player: MediaPlayer2, state: Int) {
        when (state) {
            4 -> pageCore.sendVideoEvent("onVideoPlay", player.getPlayerId())
            5 -> pageCore.sendVideoEvent("onVideoPause", player.getPlayerId())
            7 -> pageCore.sendVideoEvent("onVideoEnded", player.getPlayerId())
        }
    }
}

/** Times in seconds. */
class PageProgressListener(private val pageCore: PageCore) : MediaPlayer2.PlayerProgressListener {
    override fun onProgressChanged(player: MediaPlayer2, position: Int, duration: Int) {
        pageCore.sendVideoEvent("onVideoTimeUpdate", player.getPlayerId()) {
            put("currentTime", position / 1000.0)
            put("duration", duration / 1000.0)
        }
    }
}

/** Player info; buffering start means the video waits for data. */
class PageBufferListener(private val pageCore: PageCore) : MediaPlayer2.PlayerErrorListener {
    override fun onError(player: MediaPlayer2, what: Int, extra: Int) {
        if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            pageCore.sendVideoEvent("onVideoWaiting", player.getPlayerId())
        }
    }
}

class PageErrorListener(private val pageCore: PageCore) : MediaPlayer2.PlayerInfoListener {
    override fun onInfo(player: MediaPlayer2, what: Int, extra: Int, message: String) {
        pageCore.sendVideoEvent("onVideoError", player.getPlayerId()) { put("errMsg", message) }
    }
}

/** Seek completion. */
class PageEndListener(private val pageCore: PageCore) : MediaPlayer2.PlayerEndListener {
    override fun onEnd(player: MediaPlayer2) {
        pageCore.sendVideoEvent("onVideoSeekComplete", player.getPlayerId())
    }
}

/** Buffered percentage. */
class PagePauseListener(private val pageCore: PageCore) : MediaPlayer2.PlayerBufferListener {
    override fun onBufferingUpdate(player: MediaPlayer2, percent: Int) {
        pageCore.sendVideoEvent("onVideoProgress", player.getPlayerId()) { put("buffered", percent) }
    }
}

class PageControlBarsListener(private val pageCore: PageCore) : VideoControllerView.OnControlBarsToggleListener {
    override fun onControlBarsToggle(playerId: String, show: Boolean) {
        pageCore.sendVideoEvent("onVideoControlsToggle", playerId) { put("show", show) }
    }
}
