package app.events

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * The event channel between native components or extensions and the applet running in this
 * process, bound to its activity by init. Every event is logged in its built form.
 */
class EventLogger private constructor() {

    private var activity: WeakReference<FinAppHomeActivity>? = null

    fun init(activity: FinAppHomeActivity) {
        this.activity = WeakReference(activity)
    }

    /**
     * No extension in this process takes calls, so handler gets the failure message.
     */
    fun invokeEvent(event: String, params: String?, callbackId: String?, handler: FinEventHandler, built: Any?) {
        FinAppTrace.d(TAG, "invokeEvent $event: $built")
        handler.invoke(event, callbackId, "no handler for $event")
    }

    /**
     * Publishes data, as JSON, to the applet's service.
     */
    fun publishEvent(event: String, data: Any?, callbackId: String?, built: Any?) {
        FinAppTrace.d(TAG, "publishEvent $event ($callbackId): $built")
        runOnApplet { it.notifyServiceSubscribeHandler(event, gSon.toJson(data), 0) }
    }

    fun notifyServiceSubscribeHandler(event: String, params: String, viewId: Int, built: Any?) {
        FinAppTrace.d(TAG, "notifyService $event: $built")
        runOnApplet { it.notifyServiceSubscribeHandler(event, params, viewId) }
    }

    /**
     * Null viewIds means the current page.
     */
    fun notifyPageSubscribeHandler(event: String, params: String, viewIds: IntArray?, built: Any?, options: JSONObject?) {
        FinAppTrace.d(TAG, "notifyPage $event $options: $built")
        runOnApplet { it.notifyPageSubscribeHandler(event, params, viewIds) }
    }

    // Without a live applet activity the event is dropped.
    private fun runOnApplet(action: (OnEventListener) -> Unit) {
        val activity = activity?.get() ?: return
        activity.runOnUiThread { action(activity.finAppletContainer.appletController) }
    }

    companion object {
        private const val TAG = "EventLogger"

        val instance = EventLogger()
    }
}
