/*
 * Handles the reportApmMonitor bridge event by checking that the parameters carry a non-blank
 * event type and name, then recording them through eventRecorder.insertSessionEvent together with
 * the host applet's identity fields and API server. Each failed check ends in callback.onFail()
 * with no recording, and a successful record answers onSuccess with a null result.
 */
package app.api

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.eventRecorder
import app.display.JsonUtils
import org.json.JSONObject

/**
 * APM 监控事件上报
 */
class ApmReportApi(activity: Activity) : BaseApi(activity) {

    companion object {
        private const val EVENT_REPORT_APM_MONITOR = "reportApmMonitor"
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            EVENT_REPORT_APM_MONITOR -> reportApmMonitor(param, callback)
            else -> {
            }
        }
    }

    override fun apis(): Array<String> = arrayOf(EVENT_REPORT_APM_MONITOR)

    private fun reportApmMonitor(param: JSONObject, callback: ICallback) {
        if (JsonUtils.isEmpty(param)) {
            callback.onFail()
            return
        }
        val eventType = param.optString("eventType")
        if (eventType.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val eventName = param.optString("eventName")
        if (eventName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // optLong returns 0 when the key is missing or not numeric, so a missing timestamp, 0 or
        // -5 all become System.currentTimeMillis().
        var timestamp = param.optLong("timestamp")
        if (timestamp < 1) {
            timestamp = System.currentTimeMillis()
        }
        val payload = param.optJSONObject("payload")
        // The applet info and container are read from the host activity, so a context that is not
        // a FinAppHomeActivity fails instead of recording.
        val activity: FinAppHomeActivity? = context as? FinAppHomeActivity
        if (activity == null) {
            callback.onFail()
            return
        }

        activity.apply {
            val finAppInfo = mFinAppInfo
            // Null string fields of the applet info are passed as empty strings. A missing payload
            // is passed as an empty string, and a present payload is passed as its JSON text.
            eventRecorder.insertSessionEvent(
                finAppInfo.appId ?: "",
                finAppInfo.appVersion ?: "",
                finAppInfo.sequence,
                finAppInfo.isDalnoDex,
                finAppInfo.frameworkVersion ?: "",
                finAppInfo.groupId ?: "",
                finAppletContainer.getFinStoreConfig().apiServer,
                eventType,
                eventName,
                timestamp,
                payload?.toString() ?: ""
            )
        }
        callback.onSuccess(null)
    }
}
