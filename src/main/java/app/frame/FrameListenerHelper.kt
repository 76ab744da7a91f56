package app.frame

import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import java.io.File

/**
 * Streams camera frames to the service as [eventName] events: each frame is written to a temp
 * file and the event carries its width, height and "finfile://" path.
 */
class FrameListenerHelper(private val activity: FinAppHomeActivity, private val eventName: String) {

    @Volatile
    private var listening = false

    fun isListening() = listening

    fun prepare() {
        listening = true
    }

    fun sendFrame(frame: ByteArray, width: Int, height: Int, path: String, name: String) {
        if (!listening) return
        File(path, name).writeBytes(frame)
        val params = JSONObject().put("width", width).put("height", height).put("data", "finfile://$name").toString()
        activity.runOnUiThread { activity.subscribeHandler(eventName, params, 0, null) }
    }

    fun stop() {
        listening = false
    }

    fun remove(callback: ICallback?) {
        stop()
        callback?.onSuccess(apiOk("removeCameraFrameListener"))
    }
}
