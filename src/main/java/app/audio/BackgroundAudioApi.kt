package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import app.display.isWebUrl
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.broadcastPermission
import org.json.JSONObject

/**
 * Plays, pauses, seeks and stops the process's [BackgroundAudioManager], and hands each event it
 * broadcasts to the service as "onBackgroundAudioStateChange", the event name as "state".
 */
class BackgroundAudioApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val data = JSONObject(intent.getStringExtra("data") ?: "{}").put("state", intent.getStringExtra("event"))
            activity.subscribeHandler("onBackgroundAudioStateChange", data.toString(), 0, null)
        }
    }

    override fun apis(): Array<String> = arrayOf(PLAY, PAUSE, SEEK, STOP)

    override fun onCreate() {
        activity.registerReceiver(receiver, IntentFilter(ACTION), broadcastPermission(activity), null)
    }

    override fun onDestroy() {
        activity.unregisterReceiver(receiver)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val manager = BackgroundAudioManager.obtain(activity, LogCallback)
        when (event) {
            PLAY -> manager.play(
                // A path that is no web URL is a file of the applet.
                param.optString("src").let {
                    if (it.isWebUrl()) it else activity.finAppletContainer.appConfig.getLocalFileAbsolutePath(activity, it)
                }, param.optString("title"), param.optString("epName", null),
                param.optString("singer", null), param.optString("coverImgUrl", null),
                param.optDouble("startTime", 0.0), param.optDouble("playbackRate", 1.0)
            )
            PAUSE -> manager.pause2()
            // Seconds, as the manager takes them.
            SEEK -> manager.seekTo2(param.optDouble("position", 0.0))
            STOP -> manager.stop2()
        }
        callback.onSuccess(null)
    }

    /** Only logs: the events reach the applet through the broadcast. */
    private object LogCallback : BackgroundAudioManager.Callback {
        override fun onFocusLost() = FinAppTrace.d(TAG, "onFocusLost")
        override fun onEnded() = FinAppTrace.d(TAG, "onEnded")
        override fun onCoverLoaded(bitmap: Bitmap) = FinAppTrace.d(TAG, "onCoverLoaded")
        override fun onStarted() = FinAppTrace.d(TAG, "onStarted")
        override fun onError() = FinAppTrace.d(TAG, "onError")
    }

    companion object {
        const val PLAY = "playBackgroundAudio"
        const val PAUSE = "pauseBackgroundAudio"
        const val SEEK = "seekBackgroundAudio"
        const val STOP = "stopBackgroundAudio"
        private const val ACTION = "finclip.backgroundaudio.EVENT"
        private const val TAG = "BackgroundAudioApi"
    }
}
